/*
 * Edits a saved central through ModifyCentralActivity and checks that the push server registration
 * follows the alarm switch. The test saves a numbered ETHM_A central with notification service
 * enabled, and tells the server that a GX central connected under KEY. It opens the editor,
 * renames the central, turns alarms on with one filter and saves; it then opens the editor again,
 * turns alarms off and saves. edit() builds the activity and waits out the verify request before
 * handing it back.
 */
package pl.bralelix.gxcontrol.features.managment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.gxcontrol.app.AppTest.waitFor;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.gxcontrol.PushTestSupport;
import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.stubs.PushServer;

/** Editing a saved central as MainPresenter.goToEditCentral starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class ModifyCentralActivityTest {

    private static final String MAC = "0A1B2C3D4E5F";
    /**
     * The push server key: the MAC followed by "0000"; registrations are looked up by it.
     */
    private static final String KEY = MAC + "0000";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void changesDataAndFiltersAndRegistersOrUnregisters() throws Exception {
        PushServer server = PushTestSupport.start(storage.getRoot());
        server.centralConnected(KEY, "0123456789ABCDEF", "GX", true, "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Central central = new Central("Office", "0123456789ABCDEF", MAC, "1234", 1);
        central.setNumber(1L);
        central.setNotificationServiceEnabled(true);
        db.getCentralsDao().create(central);
        // The version is created after the central row exists because createVersion takes the
        // central, and the central's version link is updated last.
        central.setVersion(new Version(0, 0, null, Version.ModuleType.ETHM_A.getKey()));
        db.getVersionDao().createVersion(central.getVersion(), central);
        db.getCentralsDao().updateCentralVersion(central, central.getVersion());
        // This app's FCM token, the second part of the registration lookup.
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        ModifyCentralActivity_ activity = edit(app, central);
        ((EditText) activity.findViewById(R.id.et_name)).setText("Office 2");
        activity.findViewById(R.id.sw_alarms).performClick();
        ((ViewGroup) activity.findViewById(R.id.ll_filters)).getChildAt(4).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The save ends with the activity finishing, so checks wait for it.
        waitFor(activity::isFinishing);

        Central saved = db.getCentralsDao().queryForId(central.getId());
        assertEquals("Office 2", saved.getName());
        assertEquals("[5]", server.registration(KEY, token).get("eventTypes").toString());

        activity = edit(app, saved);
        // The reopened screen starts with alarms on, so this tap turns them off.
        activity.findViewById(R.id.sw_alarms).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(activity::isFinishing);
        // Null means the central was unregistered for this token.
        assertNull(server.registration(KEY, token));
        assertFalse(db.getCentralsDao().queryForId(central.getId()).areNotificationsOn());
    }

    private static ModifyCentralActivity_ edit(Application app, Central central) throws Exception {
        ModifyCentralActivity_ activity = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app).centralId(central.getId()).get()).setup().get();
        // the saved central is checked with the server as the screen opens
        waitFor(() -> !activity.getPresenter().waitingForVerifyResponse);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The alarm switch must be on screen before it is returned for tapping.
        assertNotNull(activity.findViewById(R.id.sw_alarms));
        return activity;
    }
}
