/*
 * App-wide constants: timeouts in milliseconds, login and password limits, the centrals server
 * address, the push sender id and a frame-encryption flag.
 */
package pl.bralelix.gxcontrol.app;

import java.net.InetSocketAddress;

public interface Config {

    int INACTIVITY_TIMEOUT = 2 * 60 * 1000;
    int INACTIVITY_WARN_BEFORE = 10 * 1000;
    int MAX_LOGIN_ATTEMPTS = 3;
    int PASSWORD_LENGTH_MIN = 6;
    int SERVER_CONNECTION_TIMEOUT = 6000;
    int SERVER_HANDSHAKE_TIMEOUT = 6000;
    InetSocketAddress CENTRALS_SERVER_ADDRESS = InetSocketAddress.createUnresolved("centrals.example", 3030);
    int CENTRALS_SERVER_TIMEOUT = 30 * 1000;
    int CENTRAL_TIMEOUT = CENTRALS_SERVER_TIMEOUT * 2;
    /**
     * Chained from the server timeout: 30000 * 2 = 60000 for the central, plus 1000 gives 61000
     * here.
     */
    int CENTRAL_IDLE_CONNECTION_TIMEOUT = CENTRAL_TIMEOUT + 1000;
    String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    boolean ENCRYPT_CENTRAL_FRAMES = true;
}
