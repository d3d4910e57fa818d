/*
 * Round-trips frames through the wire and back. A central frame is built and written through the
 * encrypting writer decorator into a byte buffer. It is then read back through the central reader
 * wrapped by the decrypting reader decorator and compared byte for byte with what was sent. A
 * server frame takes the same path without encryption, through its own reader. Both tests check
 * the wire layout as well as the decoded fields, so a change to the prefix length, padding or byte
 * order shows up here.
 */
package pl.bralelix.gxcontrol.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import pl.bralelix.gxcontrol.cryptography.AesXorCryptographer;
import pl.bralelix.gxcontrol.cryptography.Cryptographer;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrame;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameBuilder;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameReader;
import pl.bralelix.gxcontrol.features.central.communication.builder.EventReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.model.Protocol;
import pl.bralelix.gxcontrol.features.main.communication.ServerCommand;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameBuilder;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameReader;
import pl.bralelix.gxcontrol.util.HexUtils;

public class FrameRoundTripTest {

    @Test
    public void centralFrameComesBackThroughTheEncodedReader() throws Exception {
        // Writer and reader share this one cryptographer, so the round trip passes only if decrypt
        // undoes encrypt under the same key.
        Cryptographer cryptographer = new AesXorCryptographer(
                HexUtils.toByteArray("0123456789ABCDEF" + "3569380356438091" + "0123456789ABCDEF"));
        Frame sent = new CentralFrameBuilder()
                .setData((byte) 0x12, (byte) 0x34, new Protocol(1, 2))
                .setCommand(new EventReadCommandBuilder().readEvents(100, 5).build())
                .build();

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The decorator is told how many leading length bytes to leave as they are; the reading
        // side passes the same count from getLengthBytesCount.
        new EncodedFrameWriterDecorator(new FrameWriter(wire), cryptographer, CentralFrameBuilder.LENGTH_BYTES_COUNT).write(sent);
        byte[] bytes = wire.toByteArray();
        // the prefix stays plain, the body is a whole number of blocks and is not sent in clear
        assertEquals(bytes.length - 4, bytes[3]);
        assertEquals(0, (bytes.length - 4) % 16);
        // The whole wire image must differ from the built frame, which fails if the body went out
        // unchanged.
        assertFalse(Arrays.equals(sent.getBytes(), bytes));

        CentralFrameReader reader = new CentralFrameReader(new ByteArrayInputStream(bytes));
        FrameReader decoder = new EncodedFrameReaderDecorator(reader, cryptographer, reader.getLengthBytesCount());
        // available() on the decorator must report the full wire length, prefix included, before
        // anything is read.
        assertEquals(bytes.length, decoder.available());
        // The cast relies on the decorator handing back the frame type its wrapped central reader
        // produced.
        CentralFrame received = (CentralFrame) decoder.read();

        assertArrayEquals(sent.getBytes(), received.getBytes());
        assertEquals(0x04, received.getCode());
        // Only the first six characters of the data string are compared; the rest of the
        // event-read command's data is left unchecked.
        assertEquals("005F05", received.getDataAsString().substring(0, 6));
        // The control byte and minor byte come back as given to setData: its first argument and
        // the protocol's second value.
        assertEquals(0x12, received.getControlByteHi());
        assertEquals(2, received.getMinorByte());
    }

    @Test
    public void serverFrameComesBackThroughTheServerReader() throws Exception {
        ServerCommand command = new ServerCommand();
        command.setImeiOrMac("356938035643809");
        command.setCode("0123456789ABCDEF");
        // The builder takes the command's IMEI or MAC and code and lays them out after the frame
        // header.
        Frame sent = new ServerFrameBuilder().setCommand(command).build();

        // 2 length bytes, then a 6-byte header and the 20-byte command padded to 32 bytes
        assertEquals(34, sent.getBytes().length);
        // Byte 1 holds the count of bytes after the two length bytes: 34 - 2 = 32.
        assertEquals(32, sent.getBytes()[1]);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // A plain FrameWriter with no encoding decorator, so the server frame goes to the wire
        // exactly as built.
        new FrameWriter(wire).write(sent);
        Frame received = new ServerFrameReader(new ByteArrayInputStream(wire.toByteArray())).read();

        assertArrayEquals(sent.getBytes(), received.getBytes());
        assertEquals(0x0D07, received.getCode());
        // The checked prefix contains the IMEI set on the command, then the start of the code, so
        // the reader must hand the data back in the order the builder placed it.
        assertEquals("0102356938035643809101234567", received.getDataAsString().substring(0, 28));
    }
}
