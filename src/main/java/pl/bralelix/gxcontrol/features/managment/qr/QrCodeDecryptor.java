/*
 * Reverses QrCodeEncryptor: the hex QR text becomes bytes, is AES-decrypted with the MD5 digest of
 * the password as key, and is read as UTF-8.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import pl.bralelix.gxcontrol.cryptography.AesCryptographer;
import pl.bralelix.gxcontrol.util.HexUtils;

public class QrCodeDecryptor {
    public static String decryptQRCode(String content, String passwordForQrCode) {
        String json;
        try {
            final byte[] encryptedBytes = HexUtils.toByteArray(content);
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(passwordForQrCode.getBytes());
            byte[] md5password = md.digest();
            final AesCryptographer aes = new AesCryptographer(md5password);
            final byte[] decrypted = aes.decrypt(encryptedBytes);
            json = new String(decrypted, Charset.forName("UTF-8"));
        } catch (Exception ex){
            return null;
        }
        return json;
    }
}
