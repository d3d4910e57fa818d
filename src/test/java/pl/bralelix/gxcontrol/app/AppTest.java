package pl.bralelix.gxcontrol.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.gxcontrol.PushTestSupport;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.stubs.CentralStub;
import pl.bralelix.stubs.ConnectionServerStub;
import pl.bralelix.stubs.PushServer;
import pl.bralelix.stubs.StorePage;
import pl.bralelix.stubs.StubTls;

/**
 * Runs the app as Android would: from its launcher, each started activity taken up by a
 * controller, with the stand-ins on loopback (connection server and a central, push server, store
 * page) and a fresh database and preferences.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /**
     * Android's boot classes hold a few org.apache.http classes that don't fit the full client the
     * update check uses (on a device the app's legacy library brings the whole client): take them
     * all from that client.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // These classes then come from the test classpath, where the full client is, instead
            // of being loaded by the sandbox.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    // a class too: sandboxes are shared between configurations equal but for packages
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected Gx app;
    protected Prefs_ prefs;
    protected DatabaseHelper db;
    protected ConnectionServerStub server;
    protected CentralStub central;
    protected PushServer push;
    protected StorePage store;
    protected final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        app = (Gx) RuntimeEnvironment.getApplication();
        StubTls.trustStubCertificate();
        store = StorePage.start();
        // This also sets external storage to the temporary folder, which the connection server's
        // host file below is written into. So it must come first.
        push = PushTestSupport.start(storage.getRoot());
        server = ConnectionServerStub.start(0);
        central = CentralStub.start(0);
        // Robolectric gives bindService callers only binders registered like this, so the app gets
        // a real ServerCommunicationService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServerCommunicationService.class),
                Robolectric.setupService(ServerCommunicationService.class).onBind(null));
        server.writeHostFile(Environment.getExternalStorageDirectory());
        // Sticky events on the default EventBus outlive a test and would leak into the next one.
        EventBus.getDefault().removeAllStickyEvents();
        prefs = new Prefs_(app);
        // The app starts as if it had been started before.
        prefs.firstStart().put(false);
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void stopApp() {
        // Screens are torn down from the top down, as Android closes a task. Screens already
        // destroyed are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.close();
        central.close();
    }

    /** A central saved as the add-central wizard saves it, at the end of the list. */
    protected Central addCentral(String name, String imeiOrMac, String code) throws Exception {
        Central added = new Central(name, code, imeiOrMac, central.getUser(), 0);
        // The current count as its number puts it after the centrals already saved.
        added.setNumber(db.getCentralsDao().getCentralsCount());
        added.setNotificationsFilter("1111111");
        added.setSynchronizedWithNotificationsServer(true);
        db.getCentralsDao().create(added);
        // The central is created first, as its version is stored against it.
        added.setVersion(new Version(0, 0, null, Version.ModuleType.GPRS_A.getKey()));
        db.getVersionDao().createVersion(added.getVersion(), added);
        db.getCentralsDao().updateCentralVersion(added, added.getVersion());
        return added;
    }

    /** Launches the launcher activity, as a tap on the app's icon does. */
    protected <T extends Activity> T launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Takes up the activity the app started next, checking its class. */
    protected <T extends Activity> T next(Class<T> expected) {
        return start(nextIntent(expected));
    }

    /** The intent of the activity the app started next, checking its class. */
    protected Intent nextIntent(Class<? extends Activity> expected) {
        // Runs queued main-thread work first, since the start may still be posted.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the notification the app shows and runs the service of the app that the tap starts. */
    protected void tap(Class<? extends Service> service) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier records, so the service and activity checked below come from this tap.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // Sends the first notification's content intent as a tap would. Robolectric only records
        // the service start, so it is run by hand below.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // An IntentService does its work on a worker thread, so wait for the activity it starts.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Pauses the top screen, creates the one for the intent, then stops (or destroys) the old one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        // Follows Android's order: the old top pauses, the new screen is created and resumed, then
        // the old one stops and is destroyed if it is finishing.
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.pause();
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            screens.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (top != null) {
            top.stop();
            if (top.get().isFinishing()) {
                top.destroy();
            }
        }
        idle();
        return (T) top().get();
    }

    /** The top screen has finished: the one below it comes back, then the finished one goes. */
    protected void back() {
        ActivityController<? extends Activity> finished = top();
        // Only for a screen that has called finish(). This doesn't press back itself.
        assertTrue(finished.get().isFinishing());
        finished.pause();
        // The nearest screen below that isn't destroyed restarts and resumes before the finished
        // one stops, as on a device.
        for (int i = screens.indexOf(finished) - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).restart().resume();
                break;
            }
        }
        finished.stop().destroy();
        idle();
    }

    /** The app goes to the background and comes back (home, then the recent apps). */
    protected void backgroundAndReturn() {
        ActivityController<? extends Activity> top = top();
        top.pause().stop();
        idle();
        top.restart().resume();
        idle();
    }

    protected ActivityController<? extends Activity> top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            // Destroyed controllers stay in the list, so the top is the last one still alive.
            // Returns null when all are destroyed.
            if (!screens.get(i).get().isDestroyed()) {
                return screens.get(i);
            }
        }
        return null;
    }

    protected void click(View view) {
        // A hidden view fails here, because a user couldn't tap it, although performClick would
        // still work.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        idle();
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper. Work on other threads needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads, e.g. sockets). */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Fails only if the condition is still false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // Lets worker threads run between passes, since they post their results back to the
            // main looper.
            Thread.yield();
        }
        // A last idle runs what the finished work posted.
        idle();
    }

    /** The first view of a type in a view tree, e.g. the password field of a dialog. */
    protected static <V extends View> V first(View root, Class<V> type) {
        // Searches depth-first in child order, and the root itself counts. Returns null if nothing
        // matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <D extends Dialog> D dialog() {
        idle();
        // The cast is unchecked, so a wrong D fails with a ClassCastException at the caller.
        @SuppressWarnings("unchecked") D dialog = (D) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }
}
