/*
 * Looks up a central on the push server by its key and id once Firebase returns this device's
 * token, and reports the outcome to a FindPushHandler. The base constructor starts the token
 * request, receivedFcmToken starts the first lookup on the default host, and sendMessage sends it.
 * On a 307 or 308, sendMessage resends the lookup to the host named in Location. On a 404 it
 * reports not found. Any other code is read as a found record, and its central type is checked
 * against the configured one.
 */
package pl.bralelix.push_client_android.at;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;

import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.client.FindClient;
import pl.bralelix.push_client_android.handler.FindPushHandler;
import pl.bralelix.push_client_android.util.Debug;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows for finding client on default push server.
 */
public class PushServerFindAT extends PushServerAT {

    /**
     * Receives every outcome of the lookup, including failures from parsing and transport.
     */
    private final FindPushHandler findPushHandler;

    /**
     * Public constructor for finding id on push server.
     *
     * @param key        INT account key given during central registration.
     * @param id         String identifier of central (16 characters long).
     * @param context    Context of an appliance application.
     * @param findPushHandler FindPushHandler for notifying client of state results.
     */
    public PushServerFindAT(Context context, String key, String id, 
                            FindPushHandler findPushHandler, String centralType) {
        super(context, key, id, centralType);

        this.findPushHandler = findPushHandler;
    }

    @Override
    protected void receivedFcmToken(String token) {
        // With no usable token, no request is sent and the handler gets an unexpected failure.
        if(token == null || token.isEmpty()) {
            findPushHandler.PushFindUnexpectedFail();
            return;
        }

        // The lookup takes only the key and the id, so the body is null, and that null is passed
        // on through redirects.
        sendMessage(
                PushConfig.buildNotifUrl(PushConfig.NOTIF_HOST),
                null);
    }

    @Override
    void sendMessage(HttpUrl url, JsonObject json) {

        FindClient client =
                getDefaultRetrofit(url).create(FindClient.class);

        // The key is the base class's zero-padded 16-character form, so "123" is sent as
        // "1230000000000000".
        Call<JsonObject> call = client.findIdOnPushServer(this.getKey(), this.getId());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    int responseCode = response.code();
                    // Only the host of Location is kept, and buildNotifUrl builds the new URL from
                    // it. If Location cannot be parsed, parse returns null, url.host() throws, and
                    // the catch reports an unexpected failure.
                    if (responseCode == REDIRECT_TEMP || responseCode == REDIRECT_PERM) {
                        // redirect
                        String location = response.headers().get("Location");
                        HttpUrl url = HttpUrl.parse(location);
                        sendMessage(
                                PushConfig.buildNotifUrl(url.host()), json);
                    } else if (responseCode == NOT_FOUND) {
                        // client not found
                        findPushHandler.PushFindFail();
                    } else {
                        // client found
                        String ip = response.body().get("ip").getAsString();
                        // JsonObject.get returns null for a missing field, so a missing ip,
                        // pushEnabled or centralType throws here and ends in
                        // PushFindUnexpectedFail. A non-2xx code such as 500 has a null body() in
                        // Retrofit and ends the same way.
                        Boolean pushEnabled = response.body().get("pushEnabled").getAsBoolean();
                        String centralType = response.body().get("centralType").getAsString();

                        // PushConfig.centralType is the value the base constructor set through
                        // PushConfig.setCentralType.
                        if(PushConfig.centralType.toString().equals(centralType)) {
                            findPushHandler.PushFindSuccess(pushEnabled, ip);
                        }else {
                            findPushHandler.PushFindWrongCentralType(centralType);
                        }
                    }

                } catch (Exception e) {
                    Debug.e("Exception when reading response: " + e.toString());
                    findPushHandler.PushFindUnexpectedFail();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called when no HTTP response arrives, such as on a connection error or a
                // timeout.
                findPushHandler.PushFindUnexpectedFail();
            }
        });
    }
}
