/*
 * Typed wrapper over the default SharedPreferences, built from the Prefs interface. Each reader
 * method returns a field object bound to one key and its default. edit() returns a PrefsEditor_
 * whose methods return editor fields that write the same keys. Writes stay batched in that editor
 * until apply or commit is called, as clearAllData does with clear().apply().
 */
package pl.bralelix.gxcontrol.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class Prefs_
    extends SharedPreferencesHelper
{


    /**
     * Uses the same default preferences file that the interface's APPLICATION_DEFAULT scope names,
     * so these values are shared with any other code that reads the default preferences.
     */
    public Prefs_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Each call builds a fresh editor over the current preferences, and nothing is written until
     * that editor is applied.
     */
    public Prefs_ .PrefsEditor_ edit() {
        return new Prefs_ .PrefsEditor_(getSharedPreferences());
    }

    /**
     * Key strings and defaults here repeat those in Prefs; renaming one side without the other
     * makes reads and writes miss each other. A missing key returns the default, so firstStart
     * reads true until something stores false.
     */
    public BooleanPrefField firstStart() {
        return booleanField("firstStart", true);
    }

    public StringPrefField salt() {
        return stringField("salt", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public StringPrefField alarmRingtone() {
        return stringField("alarmRingtone", "content://settings/system/notification_sound");
    }

    public StringPrefField armingRingtone() {
        return stringField("armingRingtone", "content://settings/system/notification_sound");
    }

    public StringPrefField blockRingtone() {
        return stringField("blockRingtone", "content://settings/system/notification_sound");
    }

    public StringPrefField diagnosticsRingtone() {
        return stringField("diagnosticsRingtone", "content://settings/system/notification_sound");
    }

    public StringPrefField restRingtone() {
        return stringField("restRingtone", "content://settings/system/notification_sound");
    }

    public BooleanPrefField passwordEnabled() {
        return booleanField("passwordEnabled", false);
    }

    public BooleanPrefField displayPasswordReset() {
        return booleanField("displayPasswordReset", false);
    }

    public BooleanPrefField notificationReminder() {
        return booleanField("notificationReminder", false);
    }

    /**
     * Returns the string default "5" when the key is unset; nothing here checks that stored values
     * are numeric.
     */
    public StringPrefField notificationInterval() {
        return stringField("notificationInterval", "5");
    }

    /**
     * The six intro flags default to false and stay false until something writes true through the
     * editor.
     */
    public BooleanPrefField centralDataIntroShown() {
        return booleanField("centralDataIntroShown", false);
    }

    public BooleanPrefField centralEnabledNotificationIntroShown() {
        return booleanField("centralEnabledNotificationIntroShown", false);
    }

    public BooleanPrefField centralDisabledNotificationIntroShown() {
        return booleanField("centralDisabledNotificationIntroShown", false);
    }

    public BooleanPrefField centralConnectionIntroShown() {
        return booleanField("centralConnectionIntroShown", false);
    }

    public BooleanPrefField moduleInputSelectionIntroShown() {
        return booleanField("moduleInputSelectionIntroShown", false);
    }

    public BooleanPrefField centralModuleIntroShown() {
        return booleanField("centralModuleIntroShown", false);
    }

    /**
     * Editor whose field methods return editor fields typed to PrefsEditor_, so several puts can
     * be chained before one apply.
     */
    public static final class PrefsEditor_
        extends EditorHelper<Prefs_ .PrefsEditor_>
    {


        /**
         * Package-private, so outside code gets an editor only through Prefs_.edit().
         */
        PrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Editor keys carry no defaults because they only write; they must match the reader keys
         * above exactly.
         */
        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> firstStart() {
            return booleanField("firstStart");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> salt() {
            return stringField("salt");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> password() {
            return stringField("password");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> alarmRingtone() {
            return stringField("alarmRingtone");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> armingRingtone() {
            return stringField("armingRingtone");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> blockRingtone() {
            return stringField("blockRingtone");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> diagnosticsRingtone() {
            return stringField("diagnosticsRingtone");
        }

        public StringPrefEditorField<Prefs_ .PrefsEditor_> restRingtone() {
            return stringField("restRingtone");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> passwordEnabled() {
            return booleanField("passwordEnabled");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> displayPasswordReset() {
            return booleanField("displayPasswordReset");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> notificationReminder() {
            return booleanField("notificationReminder");
        }

        /**
         * Stores whatever string is put, so the reader's "5" default no longer applies once a
         * value is written.
         */
        public StringPrefEditorField<Prefs_ .PrefsEditor_> notificationInterval() {
            return stringField("notificationInterval");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> centralDataIntroShown() {
            return booleanField("centralDataIntroShown");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> centralEnabledNotificationIntroShown() {
            return booleanField("centralEnabledNotificationIntroShown");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> centralDisabledNotificationIntroShown() {
            return booleanField("centralDisabledNotificationIntroShown");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> centralConnectionIntroShown() {
            return booleanField("centralConnectionIntroShown");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> moduleInputSelectionIntroShown() {
            return booleanField("moduleInputSelectionIntroShown");
        }

        public BooleanPrefEditorField<Prefs_ .PrefsEditor_> centralModuleIntroShown() {
            return booleanField("centralModuleIntroShown");
        }

    }

}
