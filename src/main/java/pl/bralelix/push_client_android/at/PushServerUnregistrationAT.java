/*
 * Removes this device's registration from the push server once Firebase returns its token, and
 * reports to an UnregisterPushHandler using the padded key. receivedFcmToken stores the token and
 * sends the first request to the default host. sendMessage then sends the key, the platform and
 * the stored token. A 307 or 308 resends the request to the host named in Location. Any other
 * response counts as success if its code is 2xx and as failure otherwise.
 */
package pl.bralelix.push_client_android.at;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;

import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.client.PushClient;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;
import pl.bralelix.push_client_android.util.Debug;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows for unregistering client on push server.
 */
public class PushServerUnregistrationAT extends PushServerAT {

    /**
     * Receives every outcome, always with getKey().
     */
    private final UnregisterPushHandler unregisterPushHandler;

    /**
     * Set before the first sendMessage and reused on each redirect hop, since the request body is
     * built from it rather than from json.
     */
    private String fcmToken;

    /**
     * Public constructor for unregistering FCM push.
     *
     * @param key                       INT account key given during central registration.
     * @param id                        String identifier of central (16 characters long).
     * @param context                   Context of an appliance application.
     * @param unregisterPushHandler     UnregisterPushHandler for notifying client of state
     *                                  results.
     */
    public PushServerUnregistrationAT(Context context, String key, String id,
                                      UnregisterPushHandler unregisterPushHandler,
                                      String centralType) {
        super(context, key, id, centralType);

        this.unregisterPushHandler = unregisterPushHandler;
    }

    @Override
    protected void receivedFcmToken(String fcmToken) {
        // With no usable token, the handler gets a failure and no request is sent.
        if(fcmToken == null || fcmToken.isEmpty()) {
            unregisterPushHandler.PushUnregisterFail(this.getKey());
            return;
        }
        this.fcmToken = fcmToken;

        // json is null because the unregister call takes no body.
        sendMessage(
                PushConfig.buildNotifUrl(PushConfig.NOTIF_HOST),
                null);

    }

    @Override
    void sendMessage(HttpUrl url, JsonObject json) {
        PushClient client =
                getDefaultRetrofit(url).create(PushClient.class);

        Call<JsonObject> call = client.unregisterOnPushServer(
                this.getKey(), PushConfig.platform, fcmToken
        );

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    int responseCode = response.code();
                    // Only the host of Location is used. An unparsable Location makes url.host()
                    // throw, which ends in PushUnregisterFail.
                    if (responseCode == REDIRECT_TEMP || responseCode == REDIRECT_PERM) {
                        // redirect
                        String location = response.headers().get("Location");
                        HttpUrl url = HttpUrl.parse(location);
                        sendMessage(
                                PushConfig.buildNotifUrl(url.host()), json);
                    } else {

                        // isSuccessful covers 200 to 299, so a 204 counts as success, while a 404
                        // or a 500 counts as failure.
                        if (!response.isSuccessful()) {
                            unregisterPushHandler.PushUnregisterFail(getKey());
                        } else { //success
                            unregisterPushHandler.PushUnregisterSuccess(getKey());
                        }
                    }

                } catch (Exception e) {
                    Debug.e("Exception when reading response: " + e.toString());
                    unregisterPushHandler.PushUnregisterFail(getKey());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called when no HTTP response arrives, such as on a connection error or a
                // timeout.
                unregisterPushHandler.PushUnregisterFail(getKey());
            }
        });
    }
}
