// Stands in for the Google Play services app on the device, which push notifications need: the
// availability check answers that it is installed and up to date. The app can't be installed on the
// test device, whose package manager only knows this app. Every availability check of the library
// (GoogleApiAvailability's and GooglePlayServicesUtil's) ends in this one. Applied to every test
// through shadows= in robolectric.properties.
package pl.bralelix.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Always SUCCESS; the real one reports missing services.
        return ConnectionResult.SUCCESS;
    }
}
