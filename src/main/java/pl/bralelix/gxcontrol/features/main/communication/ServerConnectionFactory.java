/*
 * Supplies TLS sockets to the base connection factory, one per address attempt. The SSL socket
 * factory is fetched once at construction, which can fail with security or I/O exceptions. Each
 * attempt connects under a connect timeout, handshakes under a handshake read timeout, then
 * switches to the longer read timeout used for later traffic.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import io.noties.debug.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.communication.SSLSocketFactoryProvider;
import pl.bralelix.gxcontrol.communication.TryAllAddressesConnectionFactory;

public class ServerConnectionFactory extends TryAllAddressesConnectionFactory {
	
	private final SSLSocketFactory factory;
	
	public ServerConnectionFactory() throws GeneralSecurityException, IOException {
		super();
		factory = SSLSocketFactoryProvider.getInstance().getSocketFactory();
	}

	@Override
	protected SSLSocket openAndConfigureConnection(InetSocketAddress address) throws IOException {
		Debug.d("Connecting to connection server at %s", address);
		// Create socket
        final SSLSocket socket = (SSLSocket) factory.createSocket();
        try {
            // Establish connection
            socket.connect(address, Config.SERVER_CONNECTION_TIMEOUT);
            // Set read timeout for the SSL handshake
            socket.setSoTimeout(Config.SERVER_HANDSHAKE_TIMEOUT);
            // Do handshake
            socket.startHandshake();
            // Set read timeout for further communication
            socket.setSoTimeout(Config.CENTRALS_SERVER_TIMEOUT);
        } catch (IOException e) {
            // Closing before rethrowing releases the half-open socket; the original exception
            // reaches the caller unchanged.
            socket.close();
            throw e;
        }
        return socket;
	}

}
