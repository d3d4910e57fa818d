/*
 * Makes random salts and turns a plain text plus a salt into a hex-encoded SHA-512 hash; a caller
 * makes one salt with generateSalt and must pass that same salt to generateHash to get a matching
 * hash again.
 */
package pl.bralelix.gxcontrol.features.settings.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class PasswordHelper
{
    public static String generateSalt()
    {
        // A random UUID without its dashes gives 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-","");
    }

    public static String generateHash(String plain_text, String salt)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // The salt goes after the text, and getBytes uses the platform default charset.
            md.update(plain_text.concat(salt).getBytes());
            // SHA-512
            byte[] mdbytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 gives three hex digits and substring(1) drops the first, so each
                // byte is two lowercase digits: 0x0A gives "10a", then "0a".
                sb.append(Integer.toString((mdbyte & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e){
            throw new RuntimeException("SHA-512 algorithm not found");
        }
    }
}
