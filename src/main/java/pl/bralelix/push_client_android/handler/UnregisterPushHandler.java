package pl.bralelix.push_client_android.handler;

/**
 * Results of unregistering a device on the push server; each gets the central's 16-character key.
 */
public interface UnregisterPushHandler {

    /**
     * The key tells the handler which central's request finished.
     */
    void PushUnregisterSuccess(String key);

    void PushUnregisterFail(String key);
}
