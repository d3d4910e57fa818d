/*
 * Checks that tapping a push notification for a central opens that central through the app's
 * normal start path. Two local centrals are stored, the server stub reports the pushed one online,
 * and the push arrives as the messaging service receives it. After the tap, the start and main
 * screens open in turn before the central screen, whose extra must name Home and not Office.
 */
package pl.bralelix.gxcontrol.features.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.bralelix.gxcontrol.app.AppTest;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.central.CentralActivity_;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.start.StartActivity_;
import pl.bralelix.stubs.ConnectionServerStub.Status;

public class HandleNotifClickServiceTest extends AppTest {

    @Test
    public void tapOnACentralsNotificationConnectsToIt() throws Exception {
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        // Home shares the stub central's identifiers, so it is the one the pushed mac, that
        // identifier plus "1", must resolve to.
        Central home = addCentral("Home", central.getImeiOrMac(), central.getCode());
        server.register(central, Status.ONLINE);
        Robolectric.buildService(MyGcmListenerService_.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("push@example").addData("mac", central.getImeiOrMac() + "1")
                        .addData("text", "Alarm: Front door").addData("datetime", "2024-03-18T10:00:00")
                        .addData("event_type", "1").build());

        tap(HandleNotifClickService.class);

        next(StartActivity_.class);
        next(MainActivity_.class);
        // The central screen opens later than the main screen, so the test polls until another
        // activity is started.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(home.getId(), nextIntent(CentralActivity_.class).getSerializableExtra("centralId"));
    }
}
