// Stands in for the Google Play services app on the device, which push notifications need: the
// availability check answers that it is installed and up to date. The app can't be installed on the
// test device, whose package manager only knows this app. Apply with
// @Config(shadows = ShadowGoogleApiAvailability.class).
package pl.bralelix.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
