package pl.bralelix.push_client_android.client;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Push server request for the authorization key of an SMS auto-discovery.
 */
public interface AutoDiscoveryClient {

    /**
     * The path is relative, so it resolves against the Retrofit base URL.
     */
    @POST("autodiscovery")
    Call<JsonObject> getAutoDiscoveryToken(@Body JsonObject body);
}
