/*
 * Encrypts a JSON string for a QR code: the password's MD5 digest keys an AES cipher, and the
 * ciphertext is returned as hex text, which QrCodeDecryptor undoes with the same password.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import java.security.MessageDigest;

import pl.bralelix.gxcontrol.cryptography.AesCryptographer;
import pl.bralelix.gxcontrol.util.HexUtils;

public class QrCodeEncryptor {
    public static String encryptQRCode(String passwordForQrCode, String json) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(passwordForQrCode.getBytes());
        final byte[] md5password = md.digest();
        final AesCryptographer aes = new AesCryptographer(md5password);
        byte[] encrypted = aes.encrypt( json.getBytes() );
        return HexUtils.fromByteArray(encrypted);
    }
}
