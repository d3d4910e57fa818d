package pl.bralelix.push_client_android.handler;

/**
 * Results of asking the push server for an auto-discovery authorization key.
 */
public interface ActivationPushHandler {

    /**
     * @param token the authorization key as a JSON string, still in quotes
     */
    void onTokenObtained(String token);

    void onTokenFailed();

    /**
     * Distinct from onTokenFailed, so callers can react to each outcome differently.
     */
    void notSupported();
}
