package pl.bralelix.gxcontrol.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexUtilsTest {

    /**
     * There are six bytes of eight bits each: 01, then four zero bytes kept as 00 each, then 01.
     */
    @Test
    public void hexKeepsEveryByteInItsPlace() {
        // a short text comes back as it was, with no zero bytes put before it
        assertEquals("Gate", HexUtils.toAscii(HexUtils.toHex("Gate", StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        // 48 selection bits (two 24-bit groups): the second group's leading zero bytes stay in it
        assertEquals("010000000001", HexUtils.fromBinary("00000001" + "00000000" + "00000000"
                + "00000000" + "00000000" + "00000001"));
    }
}
