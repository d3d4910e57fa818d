/*
 * Declares the app's stored preferences and their defaults; the annotation processor turns each
 * method into a key of the same name in Prefs_.
 */
package pl.bralelix.gxcontrol.app;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * APPLICATION_DEFAULT scope stores these in the default SharedPreferences file, which is why
 * Prefs_ reads PreferenceManager.getDefaultSharedPreferences.
 */
@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface Prefs {

    @DefaultBoolean(true)
    boolean firstStart();

    @DefaultString("")
    String salt();

    @DefaultString("")
    String password();

    /**
     * All five ringtone keys default to the system notification sound URI, stored as a string.
     */
    @DefaultString("content://settings/system/notification_sound")
    String alarmRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String armingRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String blockRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String diagnosticsRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String restRingtone();

    @DefaultBoolean(false)
    boolean passwordEnabled();

    @DefaultBoolean(false)
    boolean displayPasswordReset();

    @DefaultBoolean(false)
    boolean notificationReminder();

    /**
     * Kept as a string with the default "5", so readers must parse it before using it as a number.
     */
    @DefaultString("5")
    String notificationInterval();

    @DefaultBoolean(false)
    boolean centralDataIntroShown();

    @DefaultBoolean(false)
    boolean centralEnabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralDisabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralConnectionIntroShown();

    @DefaultBoolean(false)
    boolean moduleInputSelectionIntroShown();

    @DefaultBoolean(false)
    boolean centralModuleIntroShown();
}
