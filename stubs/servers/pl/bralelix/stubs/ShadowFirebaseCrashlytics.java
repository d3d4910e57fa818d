// Stands in for Firebase Crashlytics, Google's crash reporting service: the instance that the app
// asks for takes the collection switch, and nothing is reported. The real package needs its
// sessions library and Google's servers, which can't be had here.
package pl.bralelix.stubs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseCrashlytics.class)
public class ShadowFirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    @Implementation
    protected static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseCrashlytics.class,
                    new Class<?>[]{CrashlyticsCore.class}, new Object[]{null});
        }
        return instance;
    }

    /**
     * Ignores the flag; the real one stores the collection setting.
     */
    @Implementation
    protected void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
