/*
 * Opens a socket to a host by resolving it to its IP addresses and trying them in order through
 * the subclass's openAndConfigureConnection.
 */
package pl.bralelix.gxcontrol.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import pl.bralelix.gxcontrol.util.SocketUtils;

/**
 * Tries every address the host name resolves to and returns the first connection that opens.
 */
public abstract class TryAllAddressesConnectionFactory {

    public Socket openConnection(InetSocketAddress address) throws IOException {
        IOException lastException = null;
        for (InetSocketAddress ipAddress : SocketUtils.resolveIpAddresses(address)) {
            try {
                // The first address that opens ends the loop; a failure only records its
                // exception.
                return openAndConfigureConnection(ipAddress);
            } catch (IOException e) {
                lastException = e;
            }
        }
        // Reached when every address failed; the exception thrown is the one from the last address
        // tried.
        throw lastException;
    }

    protected abstract Socket openAndConfigureConnection(InetSocketAddress address) throws IOException;
}
