/*
 * Shows notification sound settings for five kinds of events plus a reminder interval, keeping
 * choices in Prefs_. On Android O and later, each ringtone row is backed by a notification channel
 * created on demand, its summary is read from the channel, and a click opens the system channel
 * settings. Below O, the sound URI is stored in Prefs_, a click opens the ringtone picker with a
 * per-kind request code, and onActivityResult writes the picked URI back. Three parallel switches
 * on the preference key choose the pref, request code and channel. prefs, notificationManager and
 * the preference fields must be assigned before setupRingtonePreferences runs.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Optional;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.settings.dialog.IntervalDialog;
import pl.bralelix.gxcontrol.features.settings.dialog.IntervalDialog_;

public class NotificationSettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "NotificationSettings";

    /**
     * These codes are switch labels in onActivityResult and must stay distinct. Codes 0 to 4 are
     * handled here; any other code, such as 5, goes to the superclass.
     */
    public static final int REQUEST_CODE_ALARM_RINGTONE = 0;
    public static final int REQUEST_CODE_ARMING_RINGTONE = 1;
    public static final int REQUEST_CODE_BLOCKING_RINGTONE = 2;
    public static final int REQUEST_CODE_DIAGNOSTICS_RINGTONE = 3;
    public static final int REQUEST_CODE_REST_RINGTONE = 4;
    public static final int REQUEST_CODE_NOTIF_INTERVAL = 5;

    /**
     * Sound given only to a newly created channel; an existing channel keeps whatever sound it
     * already has.
     */
    private static final String DEFAULT_RINGTONE = "content://settings/system/notification_sound";
    /**
     * Channel IDs are the lookup keys for getNotificationChannel, so a changed ID is treated as a
     * missing channel and a separate one is created.
     */
    private static final String ALARM_CHANNEL = "alarm_channel";
    private static final String ARMING_CHANNEL = "arming_channel";
    private static final String BLOCKING_CHANNEL = "blocking_channel";
    private static final String DIAGNOSTICS_CHANNEL = "diagnostics_channel";
    private static final String REST_CHANNEL = "rest_channel";

    /**
     * Assigned by the subclass. On O and later, setupPreferences and setupNotificationChannel
     * dereference it without a null check.
     */
    protected NotificationManager notificationManager;

    protected Prefs_ prefs;

    protected Gx app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty because the subclass loads notif_preferences in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    protected RingtonePreference alarmRingtonePreference;

    protected RingtonePreference armingRingtonePreference;

    protected RingtonePreference blockRingtonePreference;

    protected RingtonePreference diagnosticsRingtonePreference;

    protected RingtonePreference restRingtonePreference;

    protected Preference notifIntervalPreference;

    /**
     * Each call goes through setupPreferences, so on O and later it also creates any channel that
     * is still missing.
     */
    protected void setupRingtonePreferences() {
        setupPreferences(alarmRingtonePreference);
        setupPreferences(armingRingtonePreference);
        setupPreferences(blockRingtonePreference);
        setupPreferences(diagnosticsRingtonePreference);
        setupPreferences(restRingtonePreference);

        // The interval row is enabled only while the reminder switch is on. The summary formats
        // the stored string into notifications_interval_var, e.g. a stored "15" is inserted as 15.
        notifIntervalPreference.setEnabled(prefs.notificationReminder().get());
        notifIntervalPreference.setSummary(getString(R.string.notifications_interval_var, prefs.notificationInterval().get()));
    }

    protected void setupAccessableViews() {
        // Below Android M, the whole notification category is taken off the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceCategory category = findPreference(getString(R.string.preference_category_notification));
            getPreferenceScreen().removePreference(category);
        }
    }

    /**
     * A non-empty value is parsed as a URI and the ringtone title is shown. newValue must be a
     * String, or the cast throws.
     */
    protected void onRingtonePrefChange(Preference p, Object newValue) {
        // The empty string means silent.
        p.setSummary("".equals(newValue) ? getString(R.string.ringtone_empty) : getRingtoneTitle(Uri.parse((String) newValue)));
    }

    protected void onNotifReminderPrefChange(Preference p, Object newValue) {
        // The interval row follows the reminder switch's new boolean value; a non-Boolean value
        // would fail the cast.
        notifIntervalPreference.setEnabled((boolean) newValue);
    }

    protected void onNotifIntervalPrefClick(Preference p) {
        // The stored interval goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException before the dialog opens.
        IntervalDialog dialog = IntervalDialog_.builder()
                .currentValue(Integer.parseInt(prefs.notificationInterval().get()))
                .build();
        // Setting this fragment as target with REQUEST_CODE_NOTIF_INTERVAL lets the subclass's
        // onActivityResult recognise the dialog's answer by that code.
        dialog.setTargetFragment(NotificationSettingsFragment.this, REQUEST_CODE_NOTIF_INTERVAL);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    protected void onNotifIntervalDialog(int resultCode, int extra) {
        // Only the positive button saves. For example, extra 30 is stored as "30" and the summary
        // is refreshed; any other result code leaves both unchanged.
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            prefs.notificationInterval().put(String.valueOf(extra));
            notifIntervalPreference.setSummary(getString(R.string.notifications_interval_var, prefs.notificationInterval().get()));
        }
    }


    private void setupPreferences(RingtonePreference preference) {
        Uri uri;
        // On O and later the channel decides the sound. It is created if needed, then its current
        // sound is read back, so changes made in system settings appear here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel(preference);
            uri = notificationManager.getNotificationChannel(getNotificationChannelID(preference)).getSound();
        } else {
            // Below O the stored string is used. An empty one gets the ringtone_empty summary
            // instead of a title lookup.
            uri = Uri.parse(getRingtone(preference));
        }
        preference.setSummary(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                getRingtoneTitle(uri) :
                getRingtone(preference).isEmpty() ? getString(R.string.ringtone_empty) : getRingtoneTitle(uri));
    }

    private String getRingtoneTitle(Uri uri) {
        // Falls back to ringtone_empty when RingtoneManager returns no ringtone for the URI.
        return Optional.ofNullable(RingtoneManager.getRingtone(getActivity(), uri))
                .map(r -> r.getTitle(getContext()))
                .orElse(getString(R.string.ringtone_empty));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding summaries here picks up sounds the user changed in the system channel screen
        // opened by onPreferenceTreeClick.
        setupRingtonePreferences();
    }

    private String getRingtone(RingtonePreference preference) {
        // Unknown keys fall to the default and use the rest pref, just as getRequestCode and
        // getNotificationChannelID do. All three switches must be kept in step when a kind is
        // added.
        switch (preference.getKey()) {
            case "alarmRingtone" :
                return prefs.alarmRingtone().get();
            case "armingRingtone" :
                return prefs.armingRingtone().get();
            case "blockRingtone" :
                return prefs.blockRingtone().get();
            case "diagnosticsRingtone" :
                return prefs.diagnosticsRingtone().get();
            case "restRingtone" :
            default:
                return prefs.restRingtone().get();

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupNotificationChannel(RingtonePreference preference) {
        String channelID = getNotificationChannelID(preference);
        // Returns early for an existing channel, so the sound set in system settings is not
        // replaced. Only the first call per channel creates it.
        if (notificationManager.getNotificationChannel(channelID) != null) {
            return;
        }

        // The preference title becomes the channel's visible name, with high importance.
        NotificationChannel channel = new NotificationChannel(
                channelID,
                preference.getTitle(),
                NotificationManager.IMPORTANCE_HIGH
        );

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        channel.setSound(Uri.parse(DEFAULT_RINGTONE), audioAttributes);

        notificationManager.createNotificationChannel(channel);
    }

    private int getRequestCode(RingtonePreference preference) {
        switch (preference.getKey()) {
            case "alarmRingtone" :
                return REQUEST_CODE_ALARM_RINGTONE;
            case "armingRingtone" :
                return REQUEST_CODE_ARMING_RINGTONE;
            case "blockRingtone" :
                return REQUEST_CODE_BLOCKING_RINGTONE;
            case "diagnosticsRingtone" :
                return REQUEST_CODE_DIAGNOSTICS_RINGTONE;
            case "restRingtone" :
            default:
                return REQUEST_CODE_REST_RINGTONE;

        }
    }

    private String getNotificationChannelID(RingtonePreference preference) {
        switch (preference.getKey()) {
            case "alarmRingtone" :
                return ALARM_CHANNEL;
            case "armingRingtone" :
                return ARMING_CHANNEL;
            case "blockRingtone" :
                return BLOCKING_CHANNEL;
            case "diagnosticsRingtone" :
                return DIAGNOSTICS_CHANNEL;
            case "restRingtone" :
            default:
                return REST_CHANNEL;

        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Ringtone rows return true, which skips the default click handling; any other row goes to
        // the superclass.
        if (preference instanceof RingtonePreference) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the sound belongs to the channel. The click opens that channel's
                // system settings and no result is awaited.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                intent.putExtra(Settings.EXTRA_CHANNEL_ID, getNotificationChannelID((RingtonePreference) preference));
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());

                startActivity(intent);
            } else {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                RingtonePreference ringtonePreference = (RingtonePreference) preference;
                String r = getRingtone(ringtonePreference);
                // Sets the picker's preselection: an empty stored string preselects silent with a
                // null URI, a stored URI is used as is, and null falls back to the default
                // notification sound.
                if (r != null) {
                    if (r.length() == 0) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(r));
                    }
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                // The request code records which kind the picked sound belongs to, e.g. the
                // blockRingtone key gives 2.
                startActivityForResult(intent, getRequestCode(ringtonePreference));
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ALARM_RINGTONE:
            case REQUEST_CODE_ARMING_RINGTONE:
            case REQUEST_CODE_BLOCKING_RINGTONE:
            case REQUEST_CODE_DIAGNOSTICS_RINGTONE:
            case REQUEST_CODE_REST_RINGTONE:
                // A cancel or missing data leaves the pref untouched. A null picked URI means
                // silent and is stored as the empty string.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String uriString = uri != null ? uri.toString() : "";
                    switch (requestCode) {
                        case REQUEST_CODE_ALARM_RINGTONE:
                            prefs.alarmRingtone().put(uriString);
                            break;
                        case REQUEST_CODE_ARMING_RINGTONE:
                            prefs.armingRingtone().put(uriString);
                            break;
                        case REQUEST_CODE_BLOCKING_RINGTONE:
                            prefs.blockRingtone().put(uriString);
                            break;
                        case REQUEST_CODE_DIAGNOSTICS_RINGTONE:
                            prefs.diagnosticsRingtone().put(uriString);
                            break;
                        case REQUEST_CODE_REST_RINGTONE:
                            prefs.restRingtone().put(uriString);
                            break;
                    }
                }
                break;
            default:
                // Other codes, including REQUEST_CODE_NOTIF_INTERVAL, go to the superclass; the
                // subclass handles the interval after this method returns.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
