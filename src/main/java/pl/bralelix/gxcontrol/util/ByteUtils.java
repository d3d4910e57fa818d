/*
 * Converts between byte arrays and text, big-endian ints and floats, single bits, unsigned values
 * and BCD, and fills arrays with SecureRandom bytes. HexUtils uses it to decode text and make
 * random data, and intFromBCD uses HexUtils in turn.
 */
package pl.bralelix.gxcontrol.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte array utilities.
 */
public class ByteUtils
{
  public static String toAscii(byte[] byte_in)
  {
    // Decodes with the platform default charset, whatever the method name says.
    return toAscii(byte_in, Charset.defaultCharset());
  }

  public static String toAscii(byte[] byte_in, Charset charset)
  {
    return new String(byte_in, charset);
  }

  // Select that part of byte array which contains text in ASCII format. Text start index and length should be provided by caller.
  public static String toAscii(byte[] byte_in, int from, int length, Charset charset)
  {
    return new String(byte_in, from, length, charset);
  }

  public static int byteArrayToInt(byte[] byte_in)
  {
    return byteArrayToInt(byte_in, 0, byte_in.length);
  }

  /**
   * Short input is right-aligned into a zeroed four-byte buffer and read big-endian, so it comes
   * out unsigned: {0x01, 0x02} gives 258 and {0xFF} gives 255.
   */
  public static int byteArrayToInt(byte[] byte_in, int from, int length)
  {
    if (length > 4) {
        throw new IllegalArgumentException("Number of bytes can't be greater then 1 integer length - 4 bytes");
    }

    byte[] byte_int = new byte[Integer.SIZE / 8];
    // Fill int array with zeros.
    Arrays.fill(byte_int, (byte) 0);
    System.arraycopy(byte_in, from, byte_int, byte_int.length - length, length);

    return ByteBuffer.wrap(byte_int).getInt();
  }

  public static byte[] intToByteArray(int in)
  {
    return ByteBuffer.allocate(Integer.SIZE / 8).putInt(in).array();
  }

  public static byte[] intToByteArray(int in, int size)
  {

    if(size > 4)
      throw new IllegalArgumentException("Number of bytes can't be greater then 1 integer length - 4 bytes");

    byte[] temp = intToByteArray(in);
    byte[] out = new byte[size];
    // Keeps the low-order size bytes of the big-endian form: 258 with size 1 gives {0x02}.
    System.arraycopy(temp, temp.length-size, out, 0, size);
    return out;
  }

  public static byte[] randomBytes(int size)
  {
    byte[] out = new byte[size];
    new SecureRandom().nextBytes(out);
    return out;
  }

  public static boolean getBit(byte in, int number)
  {
    if(number < 0 || number > 7)
        throw new IllegalArgumentException("Number of bit should be between 0 and 7.");

    // Bit 0 is the least significant: 0x05 has bits 0 and 2 set.
    return ((in >> number) & 0x1) == 1;
  }

  public static int getInt(byte in)
  {
    // The mask gives 0..255, so (byte) 0xFF returns 255 and not -1.
    return Byte.valueOf(in).intValue() & 0xFF;
  }
  
  public static int intFromBCD(byte in)
  {
	// Reads the two hex digits as a decimal number: 0x25 gives 25. A nibble above 9 makes parseInt
	// throw NumberFormatException.
	return Integer.parseInt(HexUtils.fromByte(in));
  }

  public static float byteArrayToFloat(byte[] byte_in)
  {
    return byteArrayToFloat(byte_in, 0, byte_in.length);
  }

  public static float byteArrayToFloat(byte[] byte_in, int from, int length)
  {
    if (length > 4) {
        throw new IllegalArgumentException("Number of bytes can't be greater then 4 bytes");
    }

    byte[] byte_int = new byte[Float.SIZE / 8];
    // Fill float array with zeros.
    Arrays.fill(byte_int, (byte) 0);
    // As in byteArrayToInt, fewer than four bytes fill the low-order end of the IEEE 754 bit
    // pattern.
    System.arraycopy(byte_in, from, byte_int, byte_int.length - length, length);

    return ByteBuffer.wrap(byte_int).getFloat();
  }

}
