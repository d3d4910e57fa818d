package pl.bralelix.push_client_android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmHelper {

    /**
     * Checks that Google Play services are available; push notifications need them. If they are
     * not, shows the resolution dialog of Play services or, when the user can't resolve it, a
     * dialog with the given message.
     *
     * @param requestCode          request code of the resolution dialog
     * @param negativeText         text of the negative button of the message dialog
     * @param negativeListener     listener of that button, may be null
     * @return true if Play services are available
     */
    public static boolean checkPlayServices(Activity activity, int requestCode, String message,
                                            String negativeText,
                                            DialogInterface.OnClickListener negativeListener) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        Dialog dialog = null;
        // The Play services dialog is used only when the user can fix the error, such as by
        // updating or enabling Play services.
        if (apiAvailability.isUserResolvableError(resultCode)) {
            dialog = apiAvailability.getErrorDialog(activity, resultCode, requestCode);
        }
        // getErrorDialog may give no dialog. Then, as for an error the user can't fix, the message
        // dialog is shown.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setNegativeButton(negativeText, negativeListener)
                    .create();
        }
        // Shown without waiting for the user's choice. The caller gets false straight away.
        dialog.show();
        return false;
    }
}
