/*
 * Interprets raw bytes received from the server: the command code is the 2-byte value at offsets
 * 8–9, and the data is everything from offset 10 on.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import java.util.Arrays;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class ServerFrame extends Frame {

    private static final int COMMAND_BYTE_INDEX_LENGTH = 2;

    private static final int COMMAND_BYTE_INDEX_START = 8;

    private static final int DATA_BYTES_START_INDEX = 10;

    public ServerFrame(byte[] bytes) {
        super(bytes);
    }

    @Override
    public byte[] getData() {
        // A fresh copy is returned; a 16-byte frame yields 6 data bytes, a 10-byte frame an empty
        // array, and a shorter frame throws.
        return Arrays.copyOfRange(getBytes(), DATA_BYTES_START_INDEX, getBytes().length);
    }

    @Override
    public int getCode() {
        return ByteUtils.byteArrayToInt(getBytes(), COMMAND_BYTE_INDEX_START, COMMAND_BYTE_INDEX_LENGTH);
    }
}
