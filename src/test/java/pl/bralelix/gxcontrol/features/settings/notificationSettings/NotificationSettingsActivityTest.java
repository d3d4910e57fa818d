/*
 * Checks the notification settings screen. The alarm ringtone preference has a summary and opens
 * the system settings for the alarm_channel channel, and the reminder interval stays disabled
 * until the reminder switch is turned on. Choosing 12 in the interval dialog's number picker
 * stores it as the string "12" and shows it in the summary.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.NumberPicker;

import androidx.preference.Preference;

import org.junit.Test;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.AppTest;

public class NotificationSettingsActivityTest extends AppTest {

    @Test
    public void ringtonesOpenTheirChannelsAndTheReminderSwitchEnablesTheIntervalDialog() {
        NotificationSettingsActivity_ activity = start(NotificationSettingsActivity_.intent(app).get());
        NotificationSettingsFragment_ settings = (NotificationSettingsFragment_)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference alarm = settings.findPreference(activity.getString(R.string.alarm_ringtone));
        Preference interval = settings.findPreference(activity.getString(R.string.preference_key_notif_interval));

        assertNotNull(alarm.getSummary());
        alarm.performClick();
        Intent channel = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("alarm_channel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Disabled because the reminder preference starts off in a fresh test.
        assertFalse(interval.isEnabled());
        settings.findPreference(activity.getString(R.string.preference_key_notif_reminder)).performClick();
        assertTrue(prefs.notificationReminder().get());
        assertTrue(interval.isEnabled());

        interval.performClick();
        Dialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(12);
        click(dialog.findViewById(R.id.bt_positive));
        // The interval is kept as a string preference, not a number.
        assertEquals("12", prefs.notificationInterval().get());
        assertEquals(activity.getString(R.string.notifications_interval_var, "12"), interval.getSummary().toString());
    }
}
