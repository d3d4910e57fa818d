package pl.bralelix.gxcontrol.features.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.stubs.CentralStub;
import pl.bralelix.stubs.ConnectionServerStub;
import pl.bralelix.stubs.ConnectionServerStub.Status;
import pl.bralelix.stubs.StubTls;

/**
 * A tap on a central in the list asks the connection server stand-in for it; what the server
 * answers is shown to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectingToACentralTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private ConnectionServerStub server;
    private CentralStub central;
    private ActivityController<MainActivity_> controller;

    @Before
    public void setUp() throws Exception {
        StubTls.trustStubCertificate();
        server = ConnectionServerStub.start(0);
        central = CentralStub.start(0);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        server.writeHostFile(Environment.getExternalStorageDirectory());

        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.getCentralsDao().create(new Central(1L, 0L, "Home", central.getCode(), central.getImeiOrMac(), central.getUser(), 0));
        db.getCentralsDao().create(new Central(2L, 1L, "Shop", "0011223344556677", "356938035643817", "555000111", 1));
        ServerCommunicationService service = Robolectric.setupService(ServerCommunicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerCommunicationService.class),
                service.onBind(new Intent(app, ServerCommunicationService.class)));
        controller = Robolectric.buildActivity(MainActivity_.class, MainActivity_.intent(app).get()).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.close();
        central.close();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void tapHome() {
        RecyclerView list = controller.get().findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private static String waitForText(Supplier<TextView> view, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = view.get();
            if (text != null && expected.equals(text.getText().toString())) {
                return expected;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static TextView dialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    @Test
    public void offlineBusyAndUnknownCentralsAreShown() throws Exception {
        MainActivity_ activity = controller.get();
        String offline = activity.getString(R.string.error_offline_device);
        server.register(central, Status.OFFLINE);
        tapHome();
        assertEquals(offline, waitForText(() -> dialogText(android.R.id.message), offline));
        ShadowDialog.getLatestDialog().dismiss();

        String busy = activity.getString(R.string.waiting_busy_device);
        server.setStatus(central.getImeiOrMac(), Status.BUSY);
        tapHome();
        assertEquals(busy, waitForText(() -> dialogText(android.R.id.text1), busy));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String unknown = activity.getString(R.string.error_auth_device);
        server.setStatus(central.getImeiOrMac(), Status.UNKNOWN_CENTRAL);
        tapHome();
        assertEquals(unknown, waitForText(() -> dialogText(android.R.id.message), unknown));
    }
}
