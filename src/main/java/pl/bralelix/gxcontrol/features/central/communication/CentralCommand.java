/*
 * Holds one outgoing central command: a numeric type, a data payload and an optional 4-byte
 * inverted password. Builders set these three parts, and getBytes joins them later. The password
 * goes first only for the types that isPasswordNeeded accepts. The getters decode fields from the
 * same data array.
 */
package pl.bralelix.gxcontrol.features.central.communication;

import java.nio.charset.Charset;

import pl.bralelix.gxcontrol.communication.Command;
import pl.bralelix.gxcontrol.util.ByteUtils;
import pl.bralelix.gxcontrol.util.HexUtils;

public class CentralCommand extends Command {

    private static final int POSITION_OF_DEST_ARRAY = 0;
    private static final int POSITION_OF_SRC_ARRAY = 0;
    private static final int POSITION_OF_DEST_ARRAY_TO_DATA = 4;
    private static final int NUMBER_OF_BITS = 8;
    /**
     * USER_CHECK through CLR_TROUBLE_MEM equal the codes of the same names in CentralCommandEnum,
     * and isPasswordNeeded compares the type with them.
     */
    private static final int USER_CHECK = 3;
    private static final int TROUBLE_LIST = 6;
    private static final int BYPASS = 8;
    private static final int OUTS_CRTL = 9;
    private static final int CLR_TROUBLE_MEM = 10;
    private static final int PASSWORD_LENGTH = 4;
    private int type;
    private byte[] data;
    /**
     * Null until setPlainPassword runs, then always PASSWORD_LENGTH bytes.
     */
    private byte[] encryptedPassword;

    public CentralCommand(){
        // An empty array rather than null, so getBytes and the getters work before setData is
        // called.
        this.data = new byte[0];
    }

    public int getCommandType(){
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public byte[] getBytes(){
        // Builds a new array on each call. For example, type 9 with a stored password and 3 data
        // bytes gives 7 bytes: the password at 0–3 and the data at 4–6.
        byte[] result = new byte[data.length];
        if(isPasswordNeeded() && (encryptedPassword != null)){
            result = new byte[data.length + PASSWORD_LENGTH];
            System.arraycopy(encryptedPassword,POSITION_OF_SRC_ARRAY,result,POSITION_OF_DEST_ARRAY,encryptedPassword.length);
            System.arraycopy(data,POSITION_OF_SRC_ARRAY,result,POSITION_OF_DEST_ARRAY_TO_DATA,data.length);
        }
        else {
            System.arraycopy(data,POSITION_OF_SRC_ARRAY,result,POSITION_OF_DEST_ARRAY,data.length);
        }
        return result;
    }

    /**
     * Example: "1234" is padded to "1234FFFF", parsed as bytes 12 34 FF FF, and each byte is
     * inverted to ED CB 00 00.
     */
    public void setPlainPassword(String plainPassword){
        byte[] notEncrypted;
        // The password's digits come first, then F up to the block's length; a longer user (a
        // phone number) does not fit the block, which then holds the padding only.
        StringBuilder sb = new StringBuilder(plainPassword.length() <= PASSWORD_LENGTH * 2 ? plainPassword : "");
        // two hex digits per password byte
        while (sb.length() < PASSWORD_LENGTH * 2){
            sb.append("F");
        }
        notEncrypted = HexUtils.toByteArray(sb.toString());
        encryptedPassword = new byte[PASSWORD_LENGTH];
        for(int i = 0; i < encryptedPassword.length; i++){
            encryptedPassword[i] = (byte)(~notEncrypted[i]);
        }
    }

    /**
     * Only these five type values get the password prefix; any other type sends its data alone,
     * even when a password is stored.
     */
    private boolean isPasswordNeeded(){
        switch (this.type){
            case USER_CHECK:
            case TROUBLE_LIST:
            case BYPASS:
            case OUTS_CRTL:
            case CLR_TROUBLE_MEM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes each character's code as hex and pads with "0" to 32 hex digits, so "12" becomes
     * "3132" followed by 28 zeros. A string that gives more than 32 digits is not cut.
     */
    public byte[] getPhoneNumberAsBytes(String phoneNumber){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < phoneNumber.length(); i++){
            sb.append(Integer.toHexString(phoneNumber.charAt(i)));
        }
        while (sb.length() < 32){
            sb.append("0");
        }
        return HexUtils.toByteArray(sb.toString());
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data){
        // Keeps data non-null for getBytes. The array itself is stored, so later writes to it by
        // the caller change this command.
        if(data == null) {throw new IllegalArgumentException("Data cannot be null");}
        this.data = data;
    }

    public int getDataLength() {
        return this.getData().length;
    }

    public byte getByte(int index){
        return this.getData()[index];
    }

    public int getInt(int index){
        return ByteUtils.getInt(this.getData()[index]);
    }

    public int getInt(int index, int length){
        return ByteUtils.byteArrayToInt(getData(), index, length);
    }

    public boolean getBit(int byteIndex, int bitIndex){
        return ByteUtils.getBit(this.getData()[byteIndex], bitIndex);
    }

    public String getAscii(int index, int length, Charset charset){
        return ByteUtils.toAscii(this.getData(), index, length, charset);
    }

    public String getHex(int index, int length){
        return HexUtils.fromByteArray(this.getData(), index, length);
    }

}
