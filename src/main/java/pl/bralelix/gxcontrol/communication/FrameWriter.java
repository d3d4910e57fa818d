/*
 * Sends each frame's whole byte array to the output stream and flushes it right away, so a frame
 * never waits in a buffer.
 */
package pl.bralelix.gxcontrol.communication;

import java.io.IOException;
import java.io.OutputStream;

public class FrameWriter {

    private final OutputStream outputStream;

    public FrameWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void write(Frame frame) throws IOException {
        write(frame.getBytes());
    }

    protected void write(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }
}
