/*
 * Declares the Retrofit calls that register a device (a PUT with a JSON body under the central's
 * key and id) and unregister it.
 */
package pl.bralelix.push_client_android.client;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Push server requests for registering and unregistering a device for a central's events.
 */
public interface PushClient {

    @PUT("clients/{key}/{id}")
    Call<JsonObject> registerOnPushServer(@Path("key") String key, @Path("id") String id,
                                          @Body JsonObject body);

    /**
     * Unregistering needs no central id, only the key and the device's platform and token.
     */
    @DELETE("clients/{key}/devices/{platform}/{deviceToken}")
    Call<JsonObject> unregisterOnPushServer(@Path("key") String key,
                                            @Path("platform") String platform,
                                            @Path("deviceToken") String deviceToken);
}
