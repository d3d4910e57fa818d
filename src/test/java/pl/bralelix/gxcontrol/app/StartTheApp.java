/*
 * Seeds two centrals, a system notification and a store version, then drives the app from launch
 * through the centrals list, one central's screen, the drawer, settings and two more screens,
 * saving each as a PNG. Each step takes up the activity that the previous step started, so a wrong
 * next screen fails the test.
 */
package pl.bralelix.gxcontrol.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.features.central.CentralActivity_;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.settings.mainSettings.SettingsActivity_;
import pl.bralelix.gxcontrol.features.settings.notificationSettings.NotificationSettingsActivity_;
import pl.bralelix.gxcontrol.features.systemNotification.SystemNotificationsActivity_;
import pl.bralelix.stubs.ConnectionServerStub;

/**
 * Starts the program: {@code mvn -B test -Dtest=StartTheApp}. With the stand-ins running (see
 * AppTest) it launches the launcher activity and goes through the screens, saving a PNG of each
 * to target/ (screenshot.dir).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTheApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Only this central has the running central's IMEI or MAC and code, so only it can be
        // connected to.
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        db.getSystemNotifsDao().create(new SystemNotification(null, "The servers are updated tonight.",
                "Service window", System.currentTimeMillis(), new Date()));
        store.publish(app.getPackageName(), "1.0.38");

        snap(launch(), "1-start");
        MainActivity_ main = next(MainActivity_.class);
        snap(main, "2-centrals");

        // a tap on Home: the connection server stand-in gives the central stand-in's address
        server.register(central, ConnectionServerStub.Status.ONLINE);
        // The central screen binds this service by intent, and Robolectric binds only services
        // registered for that intent, so it is registered before the tap.
        Intent binding = new Intent(app, CentralCommunicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binding, binding.getComponent(),
                Robolectric.setupService(CentralCommunicationService.class).onBind(binding));
        RecyclerView list = main.findViewById(android.R.id.list);
        click(list.getChildAt(0));
        // The activity starts after work on other threads, so the test waits for it before taking
        // it up.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CentralActivity_ centralScreen = next(CentralActivity_.class);
        TabLayout tabs = centralScreen.findViewById(R.id.tabs);
        // The snapshot waits until all four tabs exist and the list has drawn a row, because both
        // fill in asynchronously.
        waitFor(() -> tabs.getTabCount() == 4 && ((RecyclerView) centralScreen.findViewById(android.R.id.list)).getChildCount() > 0);
        snap(centralScreen, "3-central");
        ((NavigationView) centralScreen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.central_logout, 0);
        main = next(MainActivity_.class);

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        snap(main, "4-drawer");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity_ settings = next(SettingsActivity_.class);
        snap(settings, "5-settings");
        // These two screens are opened straight from their intents instead of through menus.
        snap(start(NotificationSettingsActivity_.intent(settings).get()), "6-notification-settings");
        snap(start(SystemNotificationsActivity_.intent(app).get()), "7-system-notifications");
    }

    private static void snap(Activity screen, String name) throws Exception {
        // Runs pending main-looper work so the view tree is laid out before its size is read.
        idle();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir property picks the directory, defaulting to target; FileOutputStream
        // does not create it, so it must already exist.
        File file = new File(System.getProperty("screenshot.dir", "target"), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
