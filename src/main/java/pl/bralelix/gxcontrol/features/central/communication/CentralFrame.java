/*
 * Reads the fields of a central frame from fixed byte offsets in the frame bytes held by Frame:
 * the control bytes, the version bytes, the command code and the data that follows it.
 */
package pl.bralelix.gxcontrol.features.central.communication;

import java.util.Arrays;

import pl.bralelix.gxcontrol.communication.Frame;

public class CentralFrame extends Frame {

    private static final int COMMAND_BYTE_INDEX = 13;
    private static final int DATA_BYTES_START_INDEX = 14;
    private static final int CONTROL_BYTE_HI = 4;
    private static final int CONTROL_BYTE_LO = 5;
    private static final int VERSION_BYTE_HI = 7;
    private static final int VERSION_BYTE_LO = 8;

    public CentralFrame(byte[] data){
        super(data);
    }

    @Override
    public int getCode(){
        // Masks the byte to 0–255, so a byte of -95 reads as 161.
        return getBytes()[COMMAND_BYTE_INDEX]&0xFF;
    }

    @Override
    public byte[] getData() {
        // Returns a copy from offset 14 to the end; a frame of exactly 14 bytes gives an empty
        // array.
        return Arrays.copyOfRange(this.getBytes(), DATA_BYTES_START_INDEX, this.getBytes().length);
    }

    public byte getControlByteHi(){
        return getBytes()[CONTROL_BYTE_HI];
    }

    public byte getControlByteLo(){
        return getBytes()[CONTROL_BYTE_LO];
    }

    public byte getMajorByte(){
        return getBytes()[VERSION_BYTE_HI];
    }

    public byte getMinorByte(){
        return getBytes()[VERSION_BYTE_LO];
    }

}
