package pl.bralelix.gxcontrol.features.main.communication;

import io.noties.debug.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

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
        int timeout = 6000;
        try {
            // Establish connection
            socket.connect(address, timeout);
            // Set read timeout for the SSL handshake
            socket.setSoTimeout(timeout);
            // Do handshake
            socket.startHandshake();
            // Set read timeout for further communication
            socket.setSoTimeout(30000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
	}

}
