/*
 * Checks that the reminder service, started by the app at launch, alerts active notifications
 * again once each configured interval elapses. The interval preference "2" is in minutes, which
 * the asserts pin at 120000 ms: at 119 s the notification keeps its post time, and at 120 s it is
 * posted again exactly that much later.
 */
package pl.bralelix.gxcontrol.features.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.gxcontrol.app.Prefs_;

/** The reminder service as the app starts it when it starts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReminderServiceTest {

    @Test
    public void activeNotificationsAlertAgainAtTheInterval() {
        Application app = RuntimeEnvironment.getApplication();
        new Prefs_(app).edit().notificationReminder().put(true).notificationInterval().put("2").apply();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(7, new Notification.Builder(app, "alarm_channel").setContentTitle("Home").build());
        long posted = manager.getActiveNotifications()[0].getPostTime();

        // The app's startup queued this start, so the intent is taken from there instead of built
        // here.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationReminderService_.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first plain start.
        Robolectric.buildService(NotificationReminderService_.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertEquals(posted, manager.getActiveNotifications()[0].getPostTime());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(posted + 120000, manager.getActiveNotifications()[0].getPostTime());
    }
}
