/*
 * Registers this device's FCM token with the push server for one central, along with the event
 * types it wants, and reports the result to a RegisterPushHandler using the padded key. Once the
 * token arrives, receivedFcmToken builds the body from getDefaultJson and adds the event types,
 * zone access and, for two package names, a client version. sendMessage then posts the body with
 * the key and the id. A 204 counts as success, a 307 or 308 resends to the redirect host, and a
 * 403 is decoded into a failure, a disabled state or a wrong central type.
 */
package pl.bralelix.push_client_android.at;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;

import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.client.PushClient;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.util.Debug;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows for registering FCM to push server on host specified in {@link PushConfig}
 */
public class PushServerRegistrationAT extends PushServerAT {

    /**
     * Receives every result, always with getKey(), which is the padded key.
     */
    private final RegisterPushHandler registerPushHandler;

    /**
     * Holds exactly 7 characters, and position i stands for event type i + 1.
     */
    private String notificationFilters;

    /**
     * Public constructor for registering FCM push.
     *
     * @param key                   INT account key given during central registration.
     * @param id                    String identifier of central (16 characters long).
     * @param context               Context of an appliance application (activity preferred).
     * @param registerPushHandler   RegisterPushHandler for notifying client of state
     *                              results.
     * @param filters               7-character string, containing '0' or '1' for
     *                              consecutive event types.
     */
    public PushServerRegistrationAT(Context context, String key, String id,
                                    RegisterPushHandler registerPushHandler, String filters, String centralType) {
        super(context, key, id, centralType);

        this.registerPushHandler = registerPushHandler;
        // This check runs after super(), so the base constructor has already started the token
        // request when it throws.
        if (filters.length() != 7) {
            throw new IllegalArgumentException("Filters string should be 7-characters long, get " +
                    filters.length() + " characters.");
        }

        // Must be set here, before receivedFcmToken reads it.
        this.notificationFilters = filters;
    }

    @Override
    protected void receivedFcmToken(String token) {
        if(token == null || token.isEmpty()) {
            registerPushHandler.PushRegisterUnexpectedFail(getKey());
            return;
        }

        JsonArray array = new JsonArray();

        // Only the character '1' enables a type. For example, "1010001" gives [1, 3, 7], and any
        // other character leaves its type off.
        for (int i = 0; i < notificationFilters.length(); i++) {
            if ((notificationFilters.charAt(i) - '0') == 1) {
                array.add(i + 1);
            }
        }

        JsonObject json = getDefaultJson(token);
        json.add("eventTypes", array);
        json.add("zonesAccess", PushConfig.zonesAccess);

        // Other package names send no clientVersion field.
        if (getContext().getPackageName().equals("tr.com.kale724.alarm.plus")) {
            json.addProperty("clientVersion", PushConfig.clientVersion);
        } else if(getContext().getPackageName().equals("pl.bralelix.satelcontrol")) {
            json.addProperty("clientVersion", PushConfig.bralelixControlVersion);
        }

        sendMessage(
                PushConfig.buildNotifUrl(PushConfig.NOTIF_HOST),
                json);
    }

    @Override
    void sendMessage(HttpUrl url, JsonObject json) {
        PushClient client =
                getDefaultRetrofit(url).create(PushClient.class);

        Call<JsonObject> call = client.registerOnPushServer(this.getKey(),
                this.getId(), json);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Only 204 counts as success. A 200 or any other 2xx goes to the default
                    // branch.
                    switch (response.code()) {
                        case SUCCESS:
                            registerPushHandler.PushRegisterSuccess(getKey());
                            break;
                        case REDIRECT_TEMP:
                        case REDIRECT_PERM:
                            // The same body is resent to the host taken from Location.
                            String location = response.headers().get("Location");
                            HttpUrl url = HttpUrl.parse(location);
                            sendMessage(
                                    PushConfig.buildNotifUrl(url.host()), json);
                            break;
                        case FAIL:
                            try{
                                // For a 403, Retrofit usually leaves body() null and puts the
                                // payload in errorBody(), so this read can throw and the fallback
                                // below then runs.
                                Boolean pushEnabled = response.body().get("pushEnabled").getAsBoolean();
                                String centralType = response.body().get("centralType").getAsString();

                                if(PushConfig.centralType.toString().equals(centralType)) {
                                    // pushEnabled true means the server refused the registration,
                                    // and false means push is turned off for this central.
                                    if(pushEnabled) {
                                        registerPushHandler.PushRegisterFail(getKey());
                                    } else {
                                        registerPushHandler.PushRegisterDisabled(getKey());
                                    }
                                }
                                else {
                                    registerPushHandler.PushRegisterWrongCentralType(getKey());
                                }

                            } catch (Exception e) {

                                Debug.e("Exception when reading body of response: " + e.toString());
                                // string() reads the whole error body. If errorBody() is null, or
                                // the read throws, the outer catch reports an unexpected failure.
                                String body = response.errorBody().string();

                                // Plain text matching: any "false" in the body, as in
                                // {"pushEnabled":false}, means disabled. If the body lacks the
                                // name of the configured central type, that type is wrong.
                                // Otherwise the failure is unexpected.
                                if (body.contains("false")) {
                                    registerPushHandler.PushRegisterDisabled(getKey());
                                } else if (!body.contains(PushConfig.centralType.toString())) {
                                    registerPushHandler.PushRegisterWrongCentralType(getKey());
                                } else {
                                    registerPushHandler.PushRegisterUnexpectedFail(getKey());
                                }
                            }
                            break;
                        default:
                            // Covers every other code, such as 200, 404 or 500.
                            registerPushHandler.PushRegisterUnexpectedFail(getKey());
                            break;
                    }

                } catch (Exception e) {
                    Debug.e("Exception when reading response: " + e.toString());
                    registerPushHandler.PushRegisterUnexpectedFail(getKey());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called when no HTTP response arrives.
                registerPushHandler.PushRegisterUnexpectedFail(getKey());
            }
        });
    }
}
