package pl.bralelix.gxcontrol.communication;

import java.io.IOException;
import java.util.Arrays;

import pl.bralelix.gxcontrol.cryptography.Cryptographer;

/**
 * Encrypts the body of each frame before the wrapped writer sends it; the length prefix stays
 * plain, and the cipher keeps the length.
 */
public class EncodedFrameWriterDecorator extends FrameWriter {

    private final FrameWriter writer;
    private final Cryptographer cryptographer;
    private final int lengthBytesCount;

    public EncodedFrameWriterDecorator(FrameWriter writer, Cryptographer cryptographer, int lengthBytesCount) {
        // The null stream is never used: the bytes go out through the wrapped writer.
        super(null);
        this.writer = writer;
        this.cryptographer = cryptographer;
        this.lengthBytesCount = lengthBytesCount;
    }

    @Override
    public void write(Frame frame) throws IOException {
        byte[] bytes = frame.getBytes();
        // The cipher must keep the length, because the plain prefix is copied unchanged and must
        // still count the body bytes.
        byte[] body = cryptographer.encrypt(Arrays.copyOfRange(bytes, lengthBytesCount, bytes.length));
        byte[] frameBytes = Arrays.copyOf(bytes, lengthBytesCount + body.length);
        System.arraycopy(body, 0, frameBytes, lengthBytesCount, body.length);
        writer.write(frameBytes);
    }
}
