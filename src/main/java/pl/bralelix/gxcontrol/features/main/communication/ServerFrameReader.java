/*
 * Reads server replies from a stream through the base reader, wrapping each raw frame in a
 * ServerFrame. The length-prefix size comes from ServerFrameBuilder so both directions use the
 * same 2-byte field.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import java.io.InputStream;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameReader;

public class ServerFrameReader extends FrameReader {

    public static final int CODE_CONNECTION = 0x502;

    public static final int CODE_REDIRECTION = 0x504;

    public static final int CODE_FAILED = 0x507;

    public ServerFrameReader(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    protected Frame createFrame(byte[] bytes) {
        return new ServerFrame(bytes);
    }

    @Override
    public int getLengthBytesCount() {
        // Shared constant: changing it in the builder changes how many length bytes are read here
        // too.
        return ServerFrameBuilder.LENGTH_BYTES_COUNT;
    }
}
