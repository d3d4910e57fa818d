package pl.bralelix.push_client_android.handler;

/**
 * Results of registering a device on the push server; each gets the central's 16-character key.
 */
public interface RegisterPushHandler {

    /**
     * Every outcome carries the key, so one handler can follow several centrals.
     */
    void PushRegisterSuccess(String key);

    void PushRegisterFail(String key);

    void PushRegisterDisabled(String key);

    void PushRegisterWrongCentralType(String key);

    void PushRegisterUnexpectedFail(String key);
}
