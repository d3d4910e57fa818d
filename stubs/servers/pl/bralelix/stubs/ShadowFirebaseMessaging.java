// Stands in for Firebase Cloud Messaging's token service on Google's servers: each app instance
// (default FirebaseApp) gets a random registration token, the same on every call. The rest of
// firebase-messaging is the real package. Applied to every test through robolectric.properties.
package pl.bralelix.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    private static final Map<FirebaseApp, FirebaseMessaging> instances = new HashMap<>();

    private final String token;

    public ShadowFirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The real one looks the messaging component up through the manifest entries that Gradle
     * merges in from the library; this build does not merge them. Like the real one it needs the
     * default FirebaseApp.
     */
    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        FirebaseMessaging messaging = instances.get(app);
        if (messaging == null) {
            messaging = Shadow.newInstanceOf(FirebaseMessaging.class);
            instances.put(app, messaging);
        }
        return messaging;
    }

    @Implementation
    protected Task<String> getToken() {
        // Already complete, unlike the real call, which waits on Google's servers and can fail.
        return Tasks.forResult(token);
    }
}
