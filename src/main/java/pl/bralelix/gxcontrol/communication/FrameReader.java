/*
 * Reads frames from a stream. read takes the length prefix, turns it into a count through
 * ByteUtils, reads that many more bytes and hands prefix plus body to the subclass's createFrame.
 * Subclasses fix the prefix size through getLengthBytesCount.
 */
package pl.bralelix.gxcontrol.communication;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.bralelix.gxcontrol.util.ByteUtils;

/**
 * Reads one frame at a time: a big-endian length prefix, then exactly that many bytes.
 */
public abstract class FrameReader {

    private final DataInputStream inputStream;

    public FrameReader(InputStream inputStream) {
        // A null stream is allowed for decorators that override read and available.
        this.inputStream = inputStream == null ? null : new DataInputStream(inputStream);
    }

    protected abstract Frame createFrame(byte[] frameBytes);

    public abstract int getLengthBytesCount();

    public Frame read() throws IOException {
        int lengthBytesCount = getLengthBytesCount();
        byte[] prefix = new byte[lengthBytesCount];
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first.
        inputStream.readFully(prefix);
        int length = ByteUtils.byteArrayToInt(prefix);
        // For example, a 2-byte prefix worth 32 gives a 34-byte frame.
        byte[] frameBytes = new byte[lengthBytesCount + length];
        System.arraycopy(prefix, 0, frameBytes, 0, lengthBytesCount);
        inputStream.readFully(frameBytes, lengthBytesCount, length);
        return createFrame(frameBytes);
    }

    public int available() throws IOException {
        return inputStream.available();
    }
}
