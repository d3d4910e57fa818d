package pl.bralelix.push_client_android.at;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.util.Debug;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides basic methods for sending messages to the push server.
 */
abstract class PushServerAT {

    /**
     * HTTP 204 (No Content). These fields are final ints set to constants, so subclasses can use
     * them as switch case labels.
     */
    final int SUCCESS = 204;

    /**
     * HTTP 307 and 308 redirects. Each subclass answers them by sending the same request again to
     * the host named in the Location header.
     */
    final int REDIRECT_TEMP = 307;

    final int REDIRECT_PERM = 308;

    /**
     * HTTP 403. Activation reads it as "not supported" and registration parses its error body.
     * Find and unregistration give it no special branch.
     */
    final int FAIL = 403;

    final int NOT_FOUND = 404;

    private final Context context;

    private final String key;

    private final String id;

    /**
     * Constructor for FCM push.
     *
     * @param key       INT account key given during central registration.
     * @param id        String identifier of central (16 characters long).
     * @param context   Context of an appliance application.
     */
    PushServerAT(Context context, String key, String id, String centralType) {

        this.context = context;

        // This runs before key and id are checked, so it changes the static central type even when
        // the constructor then throws. valueOf throws on a null or unknown name.
        PushConfig.setCentralType(PushConfig.CentralType.valueOf(centralType));

        // Pads on the right with '0' up to 16 characters, e.g. "1234" becomes "1234000000000000".
        // Spaces inside the key also become '0'. Longer keys are not cut, so the check below
        // rejects them.
        String formattedKey = String.format("%-16s", key).replace(" ","0");

        if (formattedKey.length() != 16) {
            throw new IllegalArgumentException("KEY should have 16 characters, get " + formattedKey.length() +
                    " characters (was :\"" + formattedKey + "\").");
        }

        if (id.length() != 16) {
            throw new IllegalArgumentException("ID should have 16 characters, get " + id.length() +
                    " characters (was: \"" + id + "\").");
        }
        this.key = formattedKey;
        this.id = id;

        // Starts the token fetch from the constructor. When the fetch completes, receivedFcmToken
        // is called on the subclass instance.
        getGcmToken();
    }

    private void getGcmToken() {

        try {
            // A fresh single-thread executor serves each fetch. The task shuts it down itself, and
            // shutdown lets that running task finish, so the thread ends once this callback is
            // done.
            final ExecutorService es = Executors.newSingleThreadExecutor();

            // The listener is posted to the main thread, so it never runs before the subclass
            // constructor has set its fields, even when the token is already there.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> es.execute(() -> {
                        es.shutdown();
                        // On a failed or empty token, receivedFcmToken is not called, so the
                        // subclass handler gets no callback.
                        if (task.isSuccessful() && task.getResult()!=null) {
                            receivedFcmToken(task.getResult());
                        }else {
                            Debug.e("getInstanceId failed", task.getException());
                        }
                    }));

        } catch (Exception ex) {
            // Catches only exceptions thrown while starting the fetch. Failures of the task itself
            // arrive through the listener above.
            Debug.e(ex,"Failed to obtain FCM token: " + ex.toString());
        }
    }

    /**
     * Called when the FCM token has been received.
     * @param token fcm token as string
     */
    abstract void receivedFcmToken(String token);


    /**
     * Returns the context of the application.
     */
    protected Context getContext() {
        return context;
    }

    protected String getId() {
        return id;
    }

    protected String getKey() {
        return key;
    }

    /**
     * Get default {@link JsonObject}.
     */
    JsonObject getDefaultJson(String gcmToken) {
        JsonObject json = new JsonObject();
        // PushConfig.centralType is static, so it holds the value set by the most recently
        // constructed instance.
        json.addProperty("platform", PushConfig.platform);
        json.addProperty("deviceToken", gcmToken);
        json.addProperty("testChannel", PushConfig.testChannel);
        json.addProperty("centralType", PushConfig.centralType.toString());

        return json;
    }

    /**
     * Returns a {@link Retrofit} client bound to custom host (URL) using OkHttp and GSON
     * converter
     *
     * @param url custom url to build Retrofit client for
     */
    Retrofit getDefaultRetrofit(HttpUrl url) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults. A
        // new client and logging interceptor are built for every request.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(PushConfig.NOTIF_SERVER_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder().baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Allows using self signed certificate.
     *
     * @return insecure {@link OkHttpClient}
     */
    private static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(final X509Certificate[] chain,
                                                       final String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(final X509Certificate[] chain,
                                                       final String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.sslSocketFactory(sslSocketFactory);

            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subclasses call this again on a 307/308 with the redirected host and pass the same json
     * through unchanged.
     */
    abstract void sendMessage(HttpUrl url, JsonObject json);

}
