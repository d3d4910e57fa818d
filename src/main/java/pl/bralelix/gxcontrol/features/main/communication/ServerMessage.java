/*
 * Immutable value describing a server outcome, holding one of the MSG_ type codes and, optionally,
 * the identifier and socket address of the central involved. The one-argument constructor suits
 * results that carry no central, leaving both of those fields null.
 */
package pl.bralelix.gxcontrol.features.main.communication;

import java.net.InetSocketAddress;

public class ServerMessage {

    public static final int MSG_AUTHORIZATION_FAILED = 0x65;

    public static final int MSG_CENTRAL_BUSY = 0x66;

    public static final int MSG_CENTRAL_OFFLINE = 0x67;

    public static final int MSG_CONNECTION_SUCCESSFUL = 0x68;

    public static final int MSG_CENTRAL_CONNECTION_FAILED = 0x69;

    public static final int MSG_CONNECTION_FAILED = 0x6c;

    private final int messageType;

    private final String centralImeiOrMac;

    private final InetSocketAddress centralAddress;

    /**
     * Identifier and address stay null, so getCentralImeiOrMac and getHost return null for such
     * messages.
     */
    public ServerMessage(int in) {
        this.messageType = in;
        this.centralImeiOrMac = null;
        this.centralAddress = null;
    }

    public ServerMessage(int in, String centralImeiOrMac, InetSocketAddress centralAddress) {
        this.messageType = in;
        this.centralImeiOrMac = centralImeiOrMac;
        this.centralAddress = centralAddress;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getCentralImeiOrMac() {
        return centralImeiOrMac;
    }

    /**
     * Returns the central's address given to the constructor, not the server's.
     */
    public InetSocketAddress getHost() {
        return centralAddress;
    }

}
