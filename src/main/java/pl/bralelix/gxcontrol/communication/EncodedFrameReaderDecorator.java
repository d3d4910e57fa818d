/*
 * Wraps another FrameReader. read takes a whole frame from it and runs the cryptographer's decrypt
 * over everything after the length prefix. It then rebuilds the frame from the original prefix and
 * the decrypted body. The prefix is copied as it was read, so it matches the new body only when
 * decrypt keeps the length.
 */
package pl.bralelix.gxcontrol.communication;

import java.io.IOException;
import java.util.Arrays;

import pl.bralelix.gxcontrol.cryptography.Cryptographer;

/**
 * Decrypts the body of each frame the wrapped reader reads; the length prefix is plain.
 */
public class EncodedFrameReaderDecorator extends FrameReader {

    private final FrameReader reader;
    private final Cryptographer cryptographer;
    private final int lengthBytesCount;

    public EncodedFrameReaderDecorator(FrameReader reader, Cryptographer cryptographer, int lengthBytesCount) {
        // There is no stream of its own: read and available both go to the wrapped reader.
        super(null);
        this.reader = reader;
        this.cryptographer = cryptographer;
        this.lengthBytesCount = lengthBytesCount;
    }

    @Override
    public Frame read() throws IOException {
        byte[] bytes = reader.read().getBytes();
        byte[] body = cryptographer.decrypt(Arrays.copyOfRange(bytes, lengthBytesCount, bytes.length));
        // Example with a 2-byte prefix: a 34-byte frame gives a 32-byte body, and copyOf keeps the
        // 2 prefix bytes in an array of 2 plus the decrypted length.
        byte[] frameBytes = Arrays.copyOf(bytes, lengthBytesCount + body.length);
        System.arraycopy(body, 0, frameBytes, lengthBytesCount, body.length);
        return createFrame(frameBytes);
    }

    @Override
    protected Frame createFrame(byte[] frameBytes) {
        // Delegating lets the wrapped reader pick the Frame subclass.
        return reader.createFrame(frameBytes);
    }

    @Override
    public int getLengthBytesCount() {
        return lengthBytesCount;
    }

    @Override
    public int available() throws IOException {
        return reader.available();
    }
}
