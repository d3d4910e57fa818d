package pl.bralelix.push_client_android.at;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;

import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.client.AutoDiscoveryClient;
import pl.bralelix.push_client_android.handler.ActivationPushHandler;
import pl.bralelix.push_client_android.util.Debug;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows for activating device on push server.
 *
 * Sends the device token and expects to receive an authorization key.
 */
public class PushServerActivationAT extends PushServerAT {

    private final ActivationPushHandler activationPushHandler;

    /**
     * Public constructor for registering FCM push.
     *
     * @param key                   INT account key given during central registration.
     * @param id                    String identifier of central (16 characters long).
     * @param context               Context of an appliance application (activity preferred).
     * @param activationPushHandler ActivationPushHandler for notifying client of state
     *                              results.
     */
    public PushServerActivationAT(Context context, String key, String id,
                                ActivationPushHandler activationPushHandler, String centralType) {
        super(context, key, id, centralType);
        this.activationPushHandler = activationPushHandler;
    }

    /**
     * Callback from super class when FCM token was retrieved.
     *
     * @param token received FCM token
     */
    @Override
    protected void receivedFcmToken(String token) {
        // With no token, the handler gets onTokenFailed and no request is sent.
        if(token == null || token.isEmpty()) {
            activationPushHandler.onTokenFailed();
            return;
        }

        JsonObject json = getDefaultJson(token);

        // This json object is built once and reused for every redirected resend.
        sendMessage(
                PushConfig.buildNotifUrl(PushConfig.NOTIF_HOST),
                json);
    }


    @Override
    void sendMessage(HttpUrl url, JsonObject json) {
        AutoDiscoveryClient client =
                getDefaultRetrofit(url).create(AutoDiscoveryClient.class);

        Call<JsonObject> call = client.getAutoDiscoveryToken(json);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    int responseCode = response.code();
                    // Only the host of Location is kept; buildNotifUrl builds the rest of the URL.
                    // A missing or unparsable Location makes url null, and the resulting exception
                    // ends in the catch below as onTokenFailed.
                    if (responseCode == REDIRECT_TEMP || responseCode == REDIRECT_PERM) {
                        // redirect
                        String location = response.headers().get("Location");
                        HttpUrl url = HttpUrl.parse(location);
                        sendMessage(
                                PushConfig.buildNotifUrl(url.host()), json);
                    } else if (responseCode == FAIL) {
                        activationPushHandler.notSupported();
                    } else {
                        // Every other status reaches here, including 204 and 5xx. A null body or a
                        // missing "authorizationKey" throws and is reported as onTokenFailed
                        // through the catch.
                        String token = response.body().get("authorizationKey").getAsString();
                        if(token.isEmpty()) {
                            activationPushHandler.onTokenFailed();
                            return;
                        }
                        activationPushHandler.onTokenObtained(token);
                    }

                } catch (Exception e) {
                    Debug.e("Exception when reading response: " + e.toString());
                    activationPushHandler.onTokenFailed();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called for transport errors such as timeouts or an unreachable host.
                activationPushHandler.onTokenFailed();
            }
        });

    }
}
