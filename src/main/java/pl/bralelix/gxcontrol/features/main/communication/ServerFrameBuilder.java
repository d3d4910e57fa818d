/*
 * Wraps a command's bytes in the server frame format as hex text, then converts it to a
 * ServerFrame.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameBuilder;
import pl.bralelix.gxcontrol.util.HexUtils;

public class ServerFrameBuilder extends FrameBuilder {

	public static final int LENGTH_BYTES_COUNT = 2;

	@Override
	public Frame build() {
		String prefix = "0000";
		// The request id is two zero bytes followed by the random part.
		String requestId = prefix + HexUtils.randomBytes(2);

		// Two zero bytes follow the request id; with the 2-byte length prefix and a 2-byte random
		// part this places the command's code at offset 8, where ServerFrame reads it.
		String header = requestId + "0000";

		String frameHex = fillTo16Bytes(header + HexUtils.fromByteArray(getCommand().getBytes()));
		// The length is computed after padding and then prepended, so the length field itself is
		// not part of the padded body.
		String length = calculateBytesLength(frameHex, LENGTH_BYTES_COUNT);
		frameHex = length + frameHex;

		return new ServerFrame(HexUtils.toByteArray(frameHex));
	}

}
