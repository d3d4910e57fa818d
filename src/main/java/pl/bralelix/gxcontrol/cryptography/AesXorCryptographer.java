package pl.bralelix.gxcontrol.cryptography;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The central session cipher: the data is XORed with a keystream of AES blocks, block i being the
 * AES encryption of the counter i. The counter starts at 0 on every call, so the length is kept,
 * encrypting and decrypting are the same operation, and one instance serves both directions.
 */
public class AesXorCryptographer implements Cryptographer {

    private static final int BLOCK_SIZE = 16;

    private final SecretKeySpec key;

    public AesXorCryptographer(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            // ECB on one block at a time is used only as the raw AES function that makes the
            // keystream.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] result = new byte[data.length];
            byte[] counter = new byte[BLOCK_SIZE];
            // One keystream block per 16 bytes of data, with the last block partial. 20 bytes use
            // counters 0 and 1, and the unused keystream tail is dropped.
            for (int block = 0; block * BLOCK_SIZE < data.length; block++) {
                for (int i = 0; i < 4; i++) {
                    // The block number goes big-endian into the last four counter bytes; the first
                    // twelve bytes stay zero.
                    counter[BLOCK_SIZE - 1 - i] = (byte) (block >>> (8 * i));
                }
                byte[] keyStream = cipher.doFinal(counter);
                for (int i = block * BLOCK_SIZE; i < Math.min(data.length, (block + 1) * BLOCK_SIZE); i++) {
                    result[i] = (byte) (data[i] ^ keyStream[i % BLOCK_SIZE]);
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return encrypt(data);
    }
}
