/*
 * Adapts FrameReader to the central: each frame read is wrapped as a CentralFrame, and the
 * length-prefix size comes from CentralFrameBuilder, so reading and writing agree.
 */
package pl.bralelix.gxcontrol.features.central.communication;

import java.io.InputStream;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameReader;

public class CentralFrameReader extends FrameReader {

    public CentralFrameReader(InputStream inputStream){
        super(inputStream);
    }

    @Override
    protected Frame createFrame(byte[] frameBytes){
        return new CentralFrame(frameBytes);
    }

    @Override
    public int getLengthBytesCount(){
        return CentralFrameBuilder.LENGTH_BYTES_COUNT;
    }

}
