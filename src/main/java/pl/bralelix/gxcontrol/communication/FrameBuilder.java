package pl.bralelix.gxcontrol.communication;

import pl.bralelix.gxcontrol.util.HexUtils;

/**
 * Builds a frame around a command. Bodies are hex strings padded to whole 16-byte blocks, which
 * the ciphers need.
 */
public abstract class FrameBuilder {

    private static final int BLOCK_HEX_LENGTH = 32;

    private Command command;

    public FrameBuilder setCommand(Command command) {
        this.command = command;
        return this;
    }

    protected Command getCommand() {
        return command;
    }

    public abstract Frame build();

    protected String fillTo16Bytes(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        // Appends zero bytes up to a whole block. A 10-byte body (20 hex chars) grows to 16 bytes,
        // and an empty string stays empty.
        while (sb.length() % BLOCK_HEX_LENGTH != 0) {
            sb.append("00");
        }
        return sb.toString();
    }

    /**
     * The number of bytes in the hex body, written on lengthBytesCount bytes.
     */
    protected String calculateBytesLength(String hex, int lengthBytesCount) {
        // Two hex characters make one byte, so 64 hex chars give a length of 32.
        return HexUtils.fromInt(hex.length() / 2, lengthBytesCount);
    }
}
