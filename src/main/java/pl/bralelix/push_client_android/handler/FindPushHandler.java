package pl.bralelix.push_client_android.handler;

/**
 * Results of finding a central on the push server.
 */
public interface FindPushHandler {

    void PushFindSuccess(boolean pushEnabled, String ip);

    void PushFindFail();

    void PushFindWrongCentralType(String centralType);

    /**
     * Kept apart from PushFindFail so callers can tell the two cases apart.
     */
    void PushFindUnexpectedFail();
}
