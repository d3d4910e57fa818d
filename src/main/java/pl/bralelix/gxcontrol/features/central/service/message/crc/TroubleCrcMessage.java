/*
 * Holds one int checksum value set at construction and returned by the getter.
 */
package pl.bralelix.gxcontrol.features.central.service.message.crc;

/**
 * Otrzymwaana z serwera suma kontrolna troubli
 */
public class TroubleCrcMessage {

    /**
     * A primitive int, so unlike a boxed value it is never null.
     */
    private final int troubleCrcChecksum;

    public TroubleCrcMessage(int troubleCrcChecksum) {
        this.troubleCrcChecksum = troubleCrcChecksum;
    }

    public int getTroubleCrcChecksum() {
        return troubleCrcChecksum;
    }
}
