package pl.bralelix.gxcontrol.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils for dealing with network sockets
 */
public class SocketUtils {

    /**
     * Resolves IP addresses from the given address
     * @param address address to be resolved
     * @return list of corresponding addresses
     * @throws UnknownHostException
     */
    public static List<InetSocketAddress> resolveIpAddresses(InetSocketAddress address) throws UnknownHostException {
        List<InetSocketAddress> ipSocketAddresses = new ArrayList<>();

        // Each address the host name resolves to becomes its own entry, all on the original port;
        // an unknown host throws instead of returning an empty list.
        for (InetAddress inetAddress : InetAddress.getAllByName(address.getHostName())) {
            ipSocketAddresses.add(new InetSocketAddress(inetAddress, address.getPort()));
        }

        return ipSocketAddresses;
    }
}
