/*
 * Byte-array cipher; the frame decorators call it on each frame body.
 */
package pl.bralelix.gxcontrol.cryptography;

public interface Cryptographer {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
