/*
 * Converts hex strings to and from bytes, ints, binary strings, dotted IPv4 text and
 * charset-encoded text, and reads single bytes and bits out of hex strings. Hex it produces is
 * uppercase, and parsing accepts either case. Most methods that take hex first call
 * validateOrThrow, which needs a non-empty, even-length string of hex digits. Byte work goes
 * through ByteUtils, and fromInt with makeExactLength does the zero padding.
 */
package pl.bralelix.gxcontrol.util;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Hex string utils.
 */
public class HexUtils
{
  /**
   * The + needs at least one character, so an empty string counts as invalid.
   */
  private static final Pattern hexPattern = Pattern.compile("^[0-9a-fA-F]+$");
  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String fromByteArray(byte[] byte_in)
  {
    return fromByteArray(byte_in, 0, byte_in.length);
  }

  public static String fromByteArray(byte[] byte_in, int from, int length)
  {
    // Two characters per byte; from + length must stay inside the array.
    char[] out = new char[length * 2];
    int out_index = 0;

    int value;
    for (int bytes_index = from; bytes_index < from + length; bytes_index++){
        value = byte_in[bytes_index] & 0xFF;
        // High nibble first, then low: 0x3C gives "3C".
        out[out_index++] = hexArray[value >>> 4];
        out[out_index++] = hexArray[value & 0x0F];
    }

    return new String(out);
  }

  public static String fromByte(byte in)
  {
    // The mask makes the byte unsigned, so (byte) 0xF0 gives "F0".
    return fromInt(in & 0xFF, 1);
  }

  public static String fromInt(int in)
  {
    // Negative input gives eight characters of two's complement: -1 ends up as "FFFFFFFF".
    String out = Integer.toHexString(in);
    // Make certain that we have even number of characters.
    if(out.length() % 2 == 1){
      out = "0" + out;
    }

    return out.toUpperCase(Locale.getDefault());
  }

  public static String fromInt(int in, int size)
  {
    String out = fromInt(in);
    // Pads on the left to size bytes but never shortens: fromInt(5, 2) goes "05" to "0005", while
    // fromInt(0x12345, 1) stays "012345".
    return makeExactLength(out, '0', size * 2);
  }

  // Converts string in binary format to hex string.
  public static String fromBinary(String in)
  {
    if(!Pattern.matches("^[01]+$", in))
        throw new IllegalArgumentException("Binary string can contain only '1' and '0'.");

    // Turn given string into full-bytes.
    StringBuilder out = new StringBuilder(in);
    // Example: "101" becomes "00000101".
    while (out.length() % 8 != 0)
    {
        out.insert(0, "0");
    }

    in = out.toString();
    out = new StringBuilder();
    // Divide bytes string into groups of 3 bytes (24 bits, 3 bytes represented as hex string will have 6 characters at result string).
    for(int i = 0; i < Math.ceil((double)in.length() / 24.0); i++){
      String group = in.substring(i * 24, Math.min((i + 1) * 24, in.length()));
      out.append(fromInt(Integer.parseInt(group, 2), group.length() / 8));
    }

    // Makes sure there are two characters for every byte of the padded input.
    while (Math.ceil((double) in.length() / 8.0) * 2 > out.length()){
        out.insert(0, "00");
    }

    return out.toString();
  }

  // Converts IP address to hex.
  public static String fromIp(String ip_address)
  {
    String[] parts = ip_address.split("\\.");
    if(parts.length != 4)
        throw new IllegalArgumentException("Invalid IP address.");

    StringBuilder out = new StringBuilder();
    for (String part : parts)
    {
        out.append(fromInt(Integer.parseInt(part)));
    }

    return out.toString();
  }

  public static byte[] toByteArray(String hex_string_in)
  {
    validateOrThrow(hex_string_in);
    int len = hex_string_in.length();
    byte[] out = new byte[len / 2];
    for (int bytes_index = 0; bytes_index < len; bytes_index += 2) {
        // Validation means Character.digit returns 0..15 here: "3C" gives 3<<4 + 12 = 60.
        out[bytes_index / 2] = (byte) ((Character.digit(hex_string_in.charAt(bytes_index), 16) << 4)
                + Character.digit(hex_string_in.charAt(bytes_index + 1), 16));
    }

    return out;
  }

  public static String toAscii(String hex_string_in)
  {
    validateOrThrow(hex_string_in);
    return toAscii(hex_string_in, Charset.defaultCharset());
  }

  public static String toHex(String ascii_string_in)
  {
    // Empty input encodes to an empty string, which validateOrThrow rejects, so this throws.
    String out = fromByteArray(ascii_string_in.getBytes(Charset.defaultCharset()));
    validateOrThrow(out);
    return out;
  }

  public static String toHex(String ascii_string_in, Charset charset)
  {
    String out = fromByteArray(ascii_string_in.getBytes(charset));
    validateOrThrow(out);
    return out;
  }

  public static String toAscii(String hex_string_in, Charset charset)
  {
    validateOrThrow(hex_string_in);
    return ByteUtils.toAscii(toByteArray(hex_string_in), charset);
  }

  public static int toInt(String hex_string_in)
  {
    validateOrThrow(hex_string_in);
    // The value must fit a signed int: "7FFFFFFF" is the largest, and "FFFFFFFF" makes parseInt
    // throw NumberFormatException.
    return Integer.parseInt(hex_string_in, 16);
  }

  public static String toIp(String hex_string_in)
  {
    validateOrThrow(hex_string_in);
    if(hex_string_in.length() != 8)
        throw new IllegalArgumentException("Invalid hex IP length (hex should be 4-bytes / 8 characters long).");

    StringBuilder out = new StringBuilder();
    while (hex_string_in.length() > 0)
    {
        String part = hex_string_in.substring(0, 2);
        out.append(".").append(toInt(part));
        hex_string_in = hex_string_in.substring(2);
    }

    return out.substring(1);
  }

  public static String getByte(String hex_string_in, int byte_number)
  {
    validateOrThrow(hex_string_in);
    // Bytes count from zero at the left: byte 1 of "A1B2" is "B2". An index past the end makes
    // substring throw.
    String out = hex_string_in.substring(byte_number * 2, byte_number * 2 + 2);

    if(out.length() != 2)
        throw new IndexOutOfBoundsException("Hex string doeas not conaint byte at " + byte_number + " position.");

    return out;
  }

  public static int getByteAsInt(String hex_string_in, int byte_number)
  {
    return toInt(getByte(hex_string_in, byte_number));
  }

  public static boolean getBit(String hex_string_in, int byte_number, int bit_number)
  {
    if(bit_number < 0 || bit_number > 7)
        throw new IllegalArgumentException("Number of bit should be between 0 and 7, was " + bit_number);

    int byte_int = toByteArray(getByte(hex_string_in, byte_number))[0] & 0xFF;
    String byte_binary_string = Integer.toBinaryString(byte_int);
    // Pads the binary text to eight digits so that index 7 - bit_number puts bit 0 at the
    // rightmost place: "05" gives "00000101", bit 0 true and bit 1 false.
    byte_binary_string = String.format("%8s", byte_binary_string).replace(' ', '0');
    Character bit = byte_binary_string.charAt(7 - bit_number);

    return bit.toString().equals("1");
  }

  public static String randomBytes(int size)
  {
    return fromByteArray(ByteUtils.randomBytes(size));
  }

  public static boolean isInvalid(String hex_string_in)
  {
    return !hexPattern.matcher(hex_string_in).matches() || hex_string_in.length() % 2 != 0;
  }

  public static void validateOrThrow(String hex_string_in)
  {
    if (isInvalid(hex_string_in)) {
        throw new IllegalArgumentException("Given value is not valid hex string");
    }
  }

  /**
   * Pads on the left up to length; a value already as long or longer comes back unchanged.
   */
  private static String makeExactLength(String value, char padding, int length)
  {
    StringBuilder sb = new StringBuilder();
    int padding_length = length - value.length();

    while(padding_length > 0){
      sb.append(padding);
      padding_length --;
    }

    sb.append(value);
    return sb.toString();
  }
}
