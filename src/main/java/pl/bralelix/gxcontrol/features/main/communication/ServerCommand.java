/*
 * Serializes a fixed 20-byte make-connection request from a central identifier and a hex code,
 * both of which must be set before getBytes is called. The identifier gets the same IMEI/MAC
 * suffix rule as the synchronization screen before being packed.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import pl.bralelix.gxcontrol.communication.Command;
import pl.bralelix.gxcontrol.util.ByteUtils;
import pl.bralelix.gxcontrol.util.HexUtils;

public class ServerCommand extends Command {

    private static final int CODE_MAKE_CONNECTION = 3335;
    private static final int MAX_MAC_LENGTH = 12;
    private String imeiOrMac;
    private String code;

    @Override
    public byte[] getBytes() {
        if (imeiOrMac == null || code == null) {
            throw new IllegalStateException("Imei/Mac or code is not set.");
        } else {
            // Layout: bytes 0–1 command code, 2–3 fixed values 1 and 2, 4–11 identifier, 12–19
            // code.
            byte[] bytes = new byte[20];

            byte[] temp;

            temp = ByteUtils.intToByteArray(CODE_MAKE_CONNECTION, 2);

            System.arraycopy(temp, 0, bytes, 0, temp.length);
            bytes[2] = 1;
            bytes[3] = 2;
            // Both suffixes give 16 hex digits, i.e. exactly 8 bytes: a 15-digit IMEI plus "1", or
            // a 12-digit MAC plus "0000".
            if (imeiOrMac.length() > MAX_MAC_LENGTH) {
                temp = HexUtils.toByteArray(imeiOrMac + "1");
            } else {
                temp = HexUtils.toByteArray(imeiOrMac + "0000");
            }
            System.arraycopy(temp, 0, bytes, 4, temp.length);
            // A code of up to 16 hex digits fits; shorter codes leave trailing zero bytes, and
            // longer ones make arraycopy throw.
            temp = HexUtils.toByteArray(code);
            System.arraycopy(temp, 0, bytes, 12, temp.length);
            return bytes;
        }
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }

    public void setImeiOrMac(String imeiOrMac) {
        this.imeiOrMac = imeiOrMac;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
