/*
 * Turns one reply frame from the central server into either stored state or a sticky EventBus
 * message, depending on the frame code. A connection reply becomes a success message that carries
 * the identifier set through setImeiOrMac and a host and port read from the reply's hex text. A
 * redirection reply only stores an address, which the caller reads afterwards through
 * getRedirectAddress. A failure reply maps its status byte to one of three failure messages.
 * Frames with any other code are ignored.
 */
package pl.bralelix.gxcontrol.features.main.service;

import io.noties.debug.Debug;

import java.net.InetSocketAddress;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameReader;
import pl.bralelix.gxcontrol.features.main.communication.ServerMessage;
import pl.bralelix.gxcontrol.util.HexUtils;

public class ServerCommunicationHandler {

	private String imeiOrMac;

	private InetSocketAddress redirectAddress;

	private EventBus bus;

	public void handleServerResponse(Frame response) {

		if (ServerFrameReader.CODE_CONNECTION == response.getCode()) {
			successBehaviour(response.getDataAsString());
		} else if (ServerFrameReader.CODE_REDIRECTION == response.getCode()) {
			redirectBehaviour(response.getDataAsString());
		} else if (ServerFrameReader.CODE_FAILED == response.getCode()) {
			// In a failure frame, the status byte sits at index 5 of the data.
			final byte statusCode = response.getData()[5];
			failBehaviour(statusCode);
		}
	}

	private void successBehaviour(String dataAsString) {

		// Success layout: characters 2 to 9 hold the address and characters 10 to 13 hold the
		// port.
		int port = HexUtils.toInt(dataAsString.substring(10, 14));

		// createUnresolved does no DNS lookup; the host string is stored as it is.
		InetSocketAddress address = InetSocketAddress.createUnresolved(HexUtils.toIp(dataAsString.substring(2, 10)), port);

		ServerMessage message = new ServerMessage(ServerMessage.MSG_CONNECTION_SUCCESSFUL, imeiOrMac, address);
		write(message);
	}


	/**
	 * The redirection layout is the reverse of the success one: the port comes first (characters 0
	 * to 3), then the address (characters 4 to 11). Nothing is posted here; the runnable checks
	 * the stored address after the exchange ends.
	 */
	private void redirectBehaviour(String data) {
		int port = HexUtils.toInt(data.substring(0, 4));
		redirectAddress = InetSocketAddress.createUnresolved(HexUtils.toIp(data.substring(4, 12)), port);
	}

	private void failBehaviour(byte statusCode) {
		switch (statusCode) {
			// Statuses 3 and 5 both lead to the authorization-failed message.
			case 3:
				//falls through
			case 5:
				Debug.d("Central for given IMEI/MAC and code not found on server.");
				write(new ServerMessage(ServerMessage.MSG_AUTHORIZATION_FAILED));
				break;
			case 4:
				Debug.d("Central is not connected to server.");
				write(new ServerMessage(ServerMessage.MSG_CENTRAL_OFFLINE));
				break;
			default:
				Debug.d("Connection cannot be established, status: " + statusCode);
				write(new ServerMessage(ServerMessage.MSG_CENTRAL_CONNECTION_FAILED));
				break;
		}
	}

	/**
	 * The default bus is fetched on first use. Posting sticky keeps the latest message of each
	 * type, so a subscriber that registers later still receives it.
	 */
	private void write(Object object) {

		if (null == bus) {
			bus = EventBus.getDefault();
		}
		bus.postSticky(object);
	}

	public InetSocketAddress getRedirectAddress() {
		return redirectAddress;
	}


	public void setImeiOrMac(String imeiOrMac) {
		this.imeiOrMac = imeiOrMac;
	}
}
