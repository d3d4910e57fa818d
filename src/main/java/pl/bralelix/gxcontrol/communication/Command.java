package pl.bralelix.gxcontrol.communication;

/**
 * A command payload that a frame carries.
 */
public abstract class Command {

    /**
     * The payload as raw bytes, for a frame builder to wrap.
     */
    public abstract byte[] getBytes();

}
