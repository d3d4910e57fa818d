package pl.bralelix.push_client_android.client;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Push server requests for finding a central.
 */
public interface FindClient {

    /**
     * Retrofit URL-encodes both values, so each stays one path segment.
     */
    @GET("clients/{key}/{id}")
    Call<JsonObject> findIdOnPushServer(@Path("key") String key, @Path("id") String id);
}
