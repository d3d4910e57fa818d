/*
 * Reads the device's own line number when READ_PHONE_STATE is granted, and filters a number
 * through Validator; "" stands for every failure case.
 */
package pl.bralelix.gxcontrol.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import io.noties.debug.Debug;

import pl.bralelix.gxcontrol.widget.Validator;

public class PhoneNumberUtils {

    @SuppressLint("MissingPermission")
    public static String getPhone(Context context) {
        // Without the permission the method returns "" rather than throwing, and a
        // SecurityException below gives the same result.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            Log.e("PhoneNumberUtils", "Could not obtain phone number", e);
            return "";
        }
    }

    /**
     * Keeps the phone only if it is non-empty, at least 8 characters long and made of '+' and
     * digits. For example, "+48123456789" comes back unchanged, while "1234567" fails the length
     * check and gives "".
     */
    public static String verifedPhone(String phone) {
        try {
            return new Validator(phone)
                    .notEmpty()
                    .length(8, null)
                    .matches("[+0-9]+").getErrorStringId() != null ? "" : phone;
        } catch (NullPointerException e) {
            Debug.d("Error string is null");
            return "";
        }

    }
}
