package pl.bralelix.gxcontrol.communication;

import pl.bralelix.gxcontrol.util.HexUtils;

/**
 * A whole frame as sent on the wire, length prefix included; subclasses know where the code and
 * the data stand.
 */
public abstract class Frame {

    private final byte[] bytes;

    public Frame(byte[] bytes) {
        // The array is kept, not copied, and getBytes returns that same array, so changes to it
        // change the frame.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public abstract byte[] getData();

    public abstract int getCode();

    public String getDataAsString() {
        return HexUtils.fromByteArray(getData());
    }

    @Override
    public String toString() {
        return HexUtils.fromByteArray(bytes);
    }
}
