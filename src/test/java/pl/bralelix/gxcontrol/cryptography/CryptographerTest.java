/*
 * Checks the two cryptographers. The password-keyed one must restore its input only under the same
 * key. The XOR-combined one must keep input lengths and give the same output for the same input,
 * so one instance can encrypt and decrypt both a one-block authentication input and a longer body.
 */
package pl.bralelix.gxcontrol.cryptography;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import pl.bralelix.gxcontrol.util.HexUtils;

public class CryptographerTest {

    /**
     * Hashes the password to the 16-byte MD5 digest, the key form the AES cryptographer is given
     * in these tests.
     */
    private static byte[] md5(String password) throws Exception {
        return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aesRoundTripNeedsTheSamePassword() throws Exception {
        byte[] json = "{\"name\":\"Home\",\"code\":\"0123456789ABCDEF\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new AesCryptographer(md5("secret1")).encrypt(json);

        // ISO-8859-1 maps each byte to one char, so the name would appear as a substring if any of
        // the plain text survived encryption.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("Home"));
        assertArrayEquals(json, new AesCryptographer(md5("secret1")).decrypt(encrypted));
        // Decrypting with another key may either throw IllegalArgumentException or return other
        // bytes; the test accepts both and fails only if the original JSON comes back.
        try {
            byte[] wrong = new AesCryptographer(md5("secret2")).decrypt(encrypted);
            assertFalse(Arrays.equals(json, wrong));
        } catch (IllegalArgumentException expected) {
            // a wrong key usually breaks the padding
        }
    }

    @Test
    public void aesXorKeepsTheLengthAndServesBothDirections() {
        Cryptographer cryptographer = new AesXorCryptographer(
                HexUtils.toByteArray("0123456789ABCDEF" + "AABBCCDDEEFF0000" + "0123456789ABCDEF"));
        byte[] auth = HexUtils.toByteArray("0123456789ABCDEF0011223344556677");
        // 48 bytes are three 16-byte blocks, next to the single-block auth input, so both inputs
        // are exact multiples of the block size.
        byte[] body = new byte[48];
        Arrays.fill(body, (byte) 7);

        byte[] encryptedAuth = cryptographer.encrypt(auth);
        byte[] encryptedBody = cryptographer.encrypt(body);

        assertEquals(16, encryptedAuth.length);
        assertEquals(48, encryptedBody.length);
        assertFalse(Arrays.equals(auth, encryptedAuth));
        // no state between calls: the same input always gives the same output
        assertArrayEquals(encryptedAuth, cryptographer.encrypt(auth));
        // The body is decrypted before the auth input, showing that decryption does not depend on
        // which input was handled first.
        assertArrayEquals(body, cryptographer.decrypt(encryptedBody));
        assertArrayEquals(auth, cryptographer.decrypt(encryptedAuth));
    }
}
