/*
 * Turns the set CentralCommand into an outgoing CentralFrame by writing a hex string. The string
 * holds the control bytes, the fixed byte 4F, the protocol major and minor, four random token
 * bytes, the command type and the command's bytes, then padding and a length prefix. setData and a
 * command must both be provided first, or build throws IllegalStateException.
 */
package pl.bralelix.gxcontrol.features.central.communication;

import java.security.SecureRandom;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameBuilder;
import pl.bralelix.gxcontrol.features.central.model.Protocol;
import pl.bralelix.gxcontrol.util.HexUtils;

public class CentralFrameBuilder extends FrameBuilder {

    public static final int LENGTH_BYTES_COUNT = 4;
    /**
     * Boxed so that build can detect an unset value by null.
     */
    private Byte controlHi;
    private Byte controlLo;
    private Protocol protocol;

    public CentralFrameBuilder setData(byte controlHi, byte controlLo, Protocol protocol){
        this.controlHi = controlHi;
        this.controlLo = controlLo;
        this.protocol = protocol;
        return this;
    }

    @Override
    public Frame build(){
        if(controlHi == null || controlLo == null){
            throw new IllegalStateException("Control data is not set.");
        }
        if(protocol == null){
            throw new IllegalStateException("Protocol data is not set.");
        }
        if(getCommand() == null){
            throw new IllegalStateException("Command is not set.");
        }
        String result = "";
        result += HexUtils.fromByte(controlHi);
        result += HexUtils.fromByte(controlLo);
        result += "4F";
        result += HexUtils.fromInt(protocol.getMajor());
        result += HexUtils.fromInt(protocol.getMinor());
        // A fresh token is drawn on each build, so two frames of the same command differ.
        SecureRandom random = new SecureRandom();
        byte[] tokenBytes = new byte[4];
        random.nextBytes(tokenBytes);
        result += HexUtils.fromByteArray(tokenBytes);
        result += HexUtils.fromInt(((CentralCommand)getCommand()).getCommandType(), 1);
        result += HexUtils.fromByteArray(getCommand().getBytes());
        result = fillTo16Bytes(result);
        // The length is taken over the padded body before the prefix is joined on.
        result = calculateBytesLength(result, LENGTH_BYTES_COUNT) + result;
        return new CentralFrame(HexUtils.toByteArray(result));
    }

}
