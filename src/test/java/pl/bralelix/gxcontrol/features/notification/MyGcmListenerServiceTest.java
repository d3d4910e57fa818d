/*
 * Tests the messaging service directly, feeding it data messages built with RemoteMessage.Builder
 * and checking the notifications shown, the database rows, the broadcasts and the push-server
 * registrations. Each test starts a push-server stub backed by a temporary folder and creates the
 * service fresh. The central helper stores a central with notifications on and a given filter. The
 * push helper runs onMessageReceived on a separate thread and waits for it, as FCM delivers
 * messages off the main thread.
 */
package pl.bralelix.gxcontrol.features.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.gxcontrol.app.AppTest.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.bralelix.gxcontrol.PushTestSupport;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.stubs.PushServer;

/** Pushes as FCM hands them to the app's messaging service, off the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class MyGcmListenerServiceTest {

    private static final String IMEI = "356938035643809";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private PushServer server;
    private Application app;
    private DatabaseHelper db;
    private MyGcmListenerService_ service;

    @Before
    public void setUp() throws Exception {
        server = PushTestSupport.start(storage.getRoot());
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        service = Robolectric.buildService(MyGcmListenerService_.class).create().get();
    }

    @Test
    public void centralEventIsShownStoredAndCounted() throws Exception {
        // A filter of "1000000" with event type 1 must give a notification, as this test checks.
        Central central = central(IMEI, "1000000");

        push("mac", IMEI + "1", "text", "Alarm: zone 1", "datetime", "2024-05-01T10:00:00", "event_type", "1");

        // A central event's notification id is the central's database id, filled in by create in
        // the helper.
        Notification shown = shadowOf(notifications()).getNotification(central.getId().intValue());
        assertEquals("Home", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarm: zone 1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, db.getCentralsDao().queryForId(central.getId()).getNotificationsCount());
        // Index 0 expects this to be the first broadcast sent in the test.
        assertEquals(MyGcmListenerService.NOTIF_INTENT, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pushesWithoutDatetimeAreShownAndStored() throws Exception {
        Central central = central(IMEI, "1000000");

        // Neither push carries a datetime or zoned_datetime field, yet both must be stored and
        // shown; the system notification uses id 0.
        push("mac", IMEI + "1", "text", "Alarm: zone 2", "event_type", "1");
        push("type", "system-notification", "title", "Service", "text", "Server maintenance tonight");

        assertNotNull(shadowOf(notifications()).getNotification(central.getId().intValue()));
        assertEquals(1, db.getCentralsDao().queryForId(central.getId()).getNotificationsCount());
        assertNotNull(shadowOf(notifications()).getNotification(0));
        assertEquals("Server maintenance tonight", db.getSystemNotifsDao().getSystemNotifs().get(0).getText());
    }

    @Test
    public void eventIsFoundForAMacThatEndsInZeros() throws Exception {
        Central central = central("0A1B2C3D4E00", "0001000");

        // The pushed value is the stored MAC with four zeros appended, and the stored MAC itself
        // ends in two zeros, so the extra zeros must not stop the match.
        push("mac", "0A1B2C3D4E000000", "text", "Armed", "datetime", "2024-05-01T10:00:00", "event_type", "4");

        assertNotNull(shadowOf(notifications()).getNotification(central.getId().intValue()));
    }

    @Test
    public void systemNotificationIsStoredAndShown() throws Exception {
        push("type", "system-notification", "title", "Service", "text", "Server maintenance tonight",
                "zoned_datetime", "2024-05-01T10:00:00.000+02:00");

        Notification shown = shadowOf(notifications()).getNotification(0);
        assertEquals("Service", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Server maintenance tonight", db.getSystemNotifsDao().getSystemNotifs().get(0).getText());
    }

    @Test
    public void newTokenRegistersAgainAndPushForUnknownCentralUnregistersIt() throws Exception {
        // Makes the push server know the central under the pushed identifier, the IMEI plus "1",
        // so registration can succeed.
        server.centralConnected(IMEI + "1", "0123456789ABCDEF", "GX", true, "127.0.0.1");
        Central central = central(IMEI, "0001000");
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        service.onNewToken(token);
        // Registration happens asynchronously, so the test polls until the server holds it.
        waitFor(() -> server.registration(IMEI + "1", token) != null);
        // The filter "0001000" becomes event types [4], the position of its only set flag.
        assertEquals("[4]", server.registration(IMEI + "1", token).get("eventTypes").toString());

        db.getCentralsDao().delete(central);
        // With the central deleted locally, this push names a central the app no longer has, and
        // its server registration must then disappear.
        push("mac", IMEI + "1", "text", "Armed", "datetime", "2024-05-01T10:00:00", "event_type", "4");
        waitFor(() -> server.registration(IMEI + "1", token) == null);
    }

    /**
     * The tests read getId() after create, so create must fill in the generated id.
     */
    private Central central(String imeiOrMac, String filter) throws Exception {
        Central central = new Central(null, 1L, "Home", "0123456789ABCDEF", imeiOrMac, "600100200", 0);
        central.setNotificationsOn(true);
        central.setNotificationsFilter(filter);
        db.getCentralsDao().create(central);
        return central;
    }

    private void push(String... keysAndValues) throws Exception {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("push@fcm.googleapis.com");
        // Arguments come in key, value pairs; an odd count fails at i + 1 with an index error.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        RemoteMessage message = builder.build();
        // get() blocks until the handler ends and rethrows its failure wrapped in
        // ExecutionException, so a crash in the service fails the test.
        Executors.newSingleThreadExecutor().submit(() -> service.onMessageReceived(message)).get();
    }

    private NotificationManager notifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Fails here if the platform gives no manager, rather than with a null pointer later.
        assertNotNull(manager);
        return manager;
    }
}
