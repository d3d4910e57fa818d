/*
 * Robolectric tests of the system-notification list screen. Each test seeds notifications through
 * the DAO on the AppTest base or through the push service, starts or reaches the screen, and reads
 * rows straight from the RecyclerView's attached child views. The first test checks newest-first
 * order, expansion on tap, collapsed rows after a scroll and the up button's return to position 0.
 * The second checks that a notification whose text is only a line break still lists its title. The
 * third checks that tapping a pushed system notification leads through the start and main screens
 * to the list.
 */
package pl.bralelix.gxcontrol.features.systemNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.AppTest;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.notification.MyGcmListenerService_;
import pl.bralelix.gxcontrol.features.start.StartActivity_;

public class SystemNotificationsActivityTest extends AppTest {

    @Test
    public void listShowsTheNewestFirstExpandsATapAndScrollsBackToTheTop() throws Exception {
        // Entry i is dated 30 - i minutes ago, so Notice 30 is dated now and is the newest, and
        // Notice 1, dated 29 minutes back, is the oldest. Each text has three lines, so a
        // full-text view has more to show than the title.
        for (int i = 1; i <= 30; i++) {
            db.getSystemNotifsDao().create(new SystemNotification(null, "Service window " + i
                    + "\nThe servers are updated.\nConnections may drop.", "Notice " + i, i * 60000L, new Date(System.currentTimeMillis() - (30 - i) * 60000L)));
        }
        SystemNotificationsActivity_ screen = start(SystemNotificationsActivity_.intent(app).get());
        RecyclerView list = screen.findViewById(android.R.id.list);
        View first = list.getChildAt(0);
        // With the newest first, the first attached child is the top row and must show Notice 30.
        assertEquals("Notice 30", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        click(first);
        // Advances the main looper's clock by one second and runs what became due, so the tap's
        // effects are in place before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(first.findViewById(R.id.tv_text_full).isShown());

        // Scrolling 5000 pixels down takes the first row's view off screen so it can be rebound to
        // another position. The loop below then checks every row attached after the scroll.
        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the expanded item's view, recycled for other notifications, shows them collapsed
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(list.getChildAt(i).findViewById(R.id.tv_text_full).isShown());
            // A fixed height left over from the expansion would fail here, as well as a visible
            // full text.
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, list.getChildAt(i).getLayoutParams().height);
        }
        click(screen.findViewById(R.id.fab_up));
        // Five seconds, longer than the waits above, for the scroll back to position 0 to finish.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void notificationWithoutTextIsListed() throws Exception {
        db.getSystemNotifsDao().create(new SystemNotification(null, "\n", "Notice", 60000L, new Date()));
        SystemNotificationsActivity_ screen = start(SystemNotificationsActivity_.intent(app).get());
        RecyclerView list = screen.findViewById(android.R.id.list);
        assertEquals("Notice", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void tapOnASystemNotificationOpensTheList() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        // Builds the push service and hands it a system-notification data message directly. The
        // zoned_datetime value is in ISO form with a numeric offset.
        Robolectric.buildService(MyGcmListenerService_.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("push@example").addData("type", "system-notification")
                        .addData("title", "Maintenance").addData("text", "Tonight from 22:00.")
                        .addData("zoned_datetime", "2024-03-18T10:00:00.000+0100").build());

        tap(HandleSystemNotifClickService.class);

        // The screens expected after the tap, in order: start, then main, then the list.
        next(StartActivity_.class);
        next(MainActivity_.class);
        SystemNotificationsActivity_ screen = next(SystemNotificationsActivity_.class);
        RecyclerView list = screen.findViewById(android.R.id.list);
        // The pushed notification's title must be in the first row.
        assertEquals("Maintenance", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }
}
