/*
 * Tests the list of centrals on the main screen, built on AppTest's shared fixtures: a stub
 * central, a connection server stub, a push server stub and a database. Each test saves centrals
 * and launches the app. It then taps rows, row menus, drawer items and buttons and checks the
 * started intents, dialogs, toasts and saved rows. Connection tests set the status the connection
 * server reports for the central. Synchronisation tests tell the push stub which centrals are
 * connected, then read back which ones it registered.
 */
package pl.bralelix.gxcontrol.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.AppTest;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Notification;
import pl.bralelix.gxcontrol.features.central.CentralActivity_;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity_;
import pl.bralelix.gxcontrol.features.managment.ModifyCentralActivity_;
import pl.bralelix.gxcontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.gxcontrol.features.managment.qr.QrExportDialog;
import pl.bralelix.gxcontrol.features.settings.mainSettings.SettingsActivity_;
import pl.bralelix.gxcontrol.features.systemNotification.SystemNotificationsActivity_;
import pl.bralelix.stubs.ConnectionServerStub.Status;

public class MainActivityTest extends AppTest {

    /**
     * Set by open so tests can compare ids with what the started intents carry.
     */
    private Central home;
    private Central office;

    /**
     * Saves Home, matching the stub central's IMEI or MAC and code, then Office, launches the app
     * and returns the main screen it opens.
     */
    private MainActivity_ open() throws Exception {
        home = addCentral("Home", central.getImeiOrMac(), central.getCode());
        office = addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        launch();
        return next(MainActivity_.class);
    }

    private static View row(MainActivity_ main, int position) {
        // getChildAt counts laid-out children, so positions match the list only while each row is
        // on screen.
        return ((RecyclerView) main.findViewById(android.R.id.list)).getChildAt(position);
    }

    private static String name(MainActivity_ main, int position) {
        return ((TextView) row(main, position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listShowsEachCentralWithIconNameAndUnreadCount() throws Exception {
        home = addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        for (int i = 0; i < 3; i++) {
            // Three notifications tied to Home give the unread count of 3 checked below.
            db.getNotifsDao().create(new Notification(null, "Alarm " + i, 0L, new Date(), home));
        }
        launch();
        MainActivity_ main = next(MainActivity_.class);

        assertEquals("Home", name(main, 0));
        assertNotNull(((ImageView) row(main, 0).findViewById(android.R.id.icon)).getDrawable());
        TextView count = row(main, 0).findViewById(R.id.tv_notif_count);
        assertEquals("3", count.getText().toString());
        assertTrue(count.isShown());
        assertEquals("Office", name(main, 1));
        assertFalse(row(main, 1).findViewById(R.id.tv_notif_count).isShown());
        // With centrals saved, the new-central button is hidden.
        assertFalse(main.findViewById(R.id.bt_new_central).isShown());
    }

    @Test
    public void dragReordersTheCentrals() throws Exception {
        MainActivity_ main = open();
        RecyclerView list = main.findViewById(android.R.id.list);
        View first = row(main, 0);
        // The touch starts at the middle of the first row.
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();

        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time after ACTION_DOWN passes the platform's long-press timeout, so
        // the drag can start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Four moves of 0.4 row heights take the finger 1.6 rows down, past the second row's
        // middle, and the release is at that same offset.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() * 0.4f, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + first.getHeight() * 1.6f, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Office", name(main, 0));
        // The new order is also saved: Home is second in the ordered list.
        assertEquals("Home", db.getCentralsDao().getOrderedList().get(1).getName());
    }

    @Test
    public void removeAsksForConfirmation() throws Exception {
        MainActivity_ main = open();

        click(row(main, 0).findViewById(R.id.iv_central_actions));
        choose(R.id.menu_centrals_remove);
        // The central is removed only after the dialog's positive button.
        click(this.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(1, ((RecyclerView) main.findViewById(android.R.id.list)).getChildCount());
        assertEquals("Office", name(main, 0));
        assertNull(db.getCentralsDao().getCentralForName("Home"));
    }

    @Test
    public void rowMenuEditsTheCentralAndExportsItAsQrCode() throws Exception {
        MainActivity_ main = open();

        click(row(main, 1).findViewById(R.id.iv_central_actions));
        choose(R.id.menu_centrals_edit);
        // The edit screen receives Office's id, as the menu came from row 1.
        assertEquals(office.getId(), nextIntent(ModifyCentralActivity_.class).getSerializableExtra("centralId"));

        click(row(main, 0).findViewById(R.id.iv_central_actions));
        choose(R.id.menu_centrals_qr_export);
        // The export first asks for a password in a dialog; after confirming, a QrExportDialog
        // must sit in the fragment manager under the tag dialog.
        View password = dialog().getWindow().getDecorView();
        ((EditText) password.findViewById(R.id.et_password)).setText("qrsecret");
        click(password.findViewById(R.id.bt_positive));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof QrExportDialog);
    }

    @Test
    public void listShowsTheNameChangedOnTheEditScreen() throws Exception {
        // The push stub is told of a connected central under the stub's IMEI or MAC followed by 1,
        // before the edit screen waits for its verification to end.
        push.centralConnected(central.getImeiOrMac() + "1", central.getCode(), "GX", true, "127.0.0.1");
        MainActivity_ main = open();
        click(row(main, 0).findViewById(R.id.iv_central_actions));
        choose(R.id.menu_centrals_edit);
        ModifyCentralActivity_ edit = next(ModifyCentralActivity_.class);
        waitFor(() -> !edit.getPresenter().waitingForVerifyResponse);

        ((EditText) edit.findViewById(R.id.et_name)).setText("Home 2");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(edit::isFinishing);
        // Going back shows the list again, which must show the new name.
        back();

        assertEquals("Home 2", name(main, 0));
    }

    @Test
    public void tapOnARowConnectsToTheCentralAtTheAddressTheServerGives() throws Exception {
        server.register(central, Status.ONLINE);
        MainActivity_ main = open();

        click(row(main, 0));

        // Connecting goes through the connection server off the main thread, so the start of the
        // central screen is polled.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent centralScreen = nextIntent(CentralActivity_.class);
        assertEquals(home.getId(), centralScreen.getSerializableExtra("centralId"));
        InetSocketAddress address = (InetSocketAddress) centralScreen.getSerializableExtra("address");
        // The intent's address is the stub's host and port, as the connection server reports them.
        assertEquals(central.getAddress().getAddress().getHostAddress(), address.getHostString());
        assertEquals(central.getPort(), address.getPort());
    }

    @Test
    public void offlineAndUnknownCentralsAreReported() throws Exception {
        server.register(central, Status.OFFLINE);
        MainActivity_ main = open();

        click(row(main, 0));
        waitFor(() -> dialogShows(android.R.id.message, R.string.error_offline_device));
        ShadowDialog.getLatestDialog().dismiss();
        // The status changes without a restart, and the second tap must ask the server again.
        server.setStatus(central.getImeiOrMac(), Status.UNKNOWN_CENTRAL);
        click(row(main, 0));
        waitFor(() -> dialogShows(android.R.id.message, R.string.error_auth_device));
    }

    @Test
    public void busyCentralIsWaitedForUntilItIsFree() throws Exception {
        server.register(central, Status.BUSY);
        MainActivity_ main = open();

        click(row(main, 0));
        // A busy central shows a waiting dialog, and switching the status to online lets the retry
        // reach the central screen.
        waitFor(() -> dialogShows(android.R.id.text1, R.string.waiting_busy_device));
        server.setStatus(central.getImeiOrMac(), Status.ONLINE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        nextIntent(CentralActivity_.class);
        // Two requests: the one answered busy and the retry answered online.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void drawerOpensAddCentralSettingsSystemNotificationsAboutAndExits() throws Exception {
        MainActivity_ main = open();
        NavigationView drawer = main.findViewById(R.id.nav_view);

        // performIdentifierAction runs each drawer item as a tap would, and nextIntent checks
        // which screen it starts.
        drawer.getMenu().performIdentifierAction(R.id.action_add_central, 0);
        nextIntent(CreateCentralActivity_.class);
        drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        nextIntent(SettingsActivity_.class);
        drawer.getMenu().performIdentifierAction(R.id.action_notifications, 0);
        nextIntent(SystemNotificationsActivity_.class);

        drawer.getMenu().performIdentifierAction(R.id.action_about, 0);
        View about = dialog().getWindow().getDecorView();
        assertEquals("v1.0.37 2021-11-10", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        click(about.findViewById(R.id.bt_rate));
        // The rate button opens the store page by a market URI built from the package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        click(about.findViewById(R.id.bt_website));
        assertEquals(main.getString(R.string.webstie_url), shadowOf(app).getNextStartedActivity().getDataString());

        drawer.getMenu().performIdentifierAction(R.id.action_exit, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        MainActivity_ main = open();

        // The first back only shows a toast; the second finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unsynchronisedCentralsAreRegisteredWithThePushServer() throws Exception {
        Central home = addCentral("Home", central.getImeiOrMac(), central.getCode());
        // Home is saved with notifications on but not synchronised, which shows the synchronise
        // button.
        home.setNotificationsOn(true);
        home.setSynchronizedWithNotificationsServer(false);
        db.getCentralsDao().update(home);
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        push.centralConnected(central.getImeiOrMac() + "1", central.getCode(), "GX", true, "127.0.0.1");
        launch();
        MainActivity_ main = next(MainActivity_.class);

        click(main.findViewById(R.id.bt_synchronize_notif));

        waitFor(() -> !main.findViewById(R.id.bt_synchronize_notif).isShown());
        assertTrue(db.getCentralsDao().getCentralForName("Home").isSynchronizedWithNotificationsServer());
        // The registration is looked up by the same key as above and the messaging token the test
        // environment gives.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotNull(push.registration(central.getImeiOrMac() + "1", token));
    }

    @Test
    public void synchronisationReportsTheCentralsDisabledOrRefusedByThePushServer() throws Exception {
        // All four get the same code. Harbour is connected and enabled, Quarry is connected but
        // disabled, Chapel is connected under another system, and Tower is unknown to the push
        // stub.
        String code = "0011223344556677";
        unsynchronised("Harbour", "356938035643809", code);
        unsynchronised("Quarry", "0A1B2C3D4E5F", code);
        unsynchronised("Chapel", "0A1B2C3D4E60", code);
        unsynchronised("Tower", "0A1B2C3D4E61", code);
        push.centralConnected("3569380356438091", code, "GX", true, "127.0.0.1");
        push.centralConnected("0A1B2C3D4E5F0000", code, "GX", false, "127.0.0.1");
        push.centralConnected("0A1B2C3D4E600000", code, "OTHER", true, "127.0.0.1");
        launch();
        MainActivity_ main = next(MainActivity_.class);

        click(main.findViewById(R.id.bt_synchronize_notif));

        waitFor(() -> summary(main) != null);
        // The summary has four lines: the disabled heading, the disabled name, the refused heading
        // and the refused names joined by commas in any order.
        String[] summary = summary(main).split("\n");
        assertEquals(main.getString(R.string.notifs_disabled_synchr), summary[0]);
        assertEquals("Quarry", summary[1]);
        assertEquals(main.getString(R.string.failed_synchr_device), summary[2]);
        assertEquals(new HashSet<>(Arrays.asList("Chapel", "Tower")), new HashSet<>(Arrays.asList(summary[3].split(", "))));
        // Only Harbour and Quarry end up marked synchronised; Quarry counts even though it is
        // disabled, while Chapel and Tower stay unsynchronised.
        for (Central saved : db.getCentralsDao().queryForAll()) {
            assertEquals(saved.getName(), saved.getName().equals("Harbour") || saved.getName().equals("Quarry"),
                    saved.isSynchronizedWithNotificationsServer());
        }
    }

    @Test
    public void synchronisationEndsAfterTheScreenTurns() throws Exception {
        Central harbour = unsynchronised("Harbour", "356938035643809", "0011223344556677");
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        push.centralConnected("3569380356438091", "0011223344556677", "GX", true, "127.0.0.1");
        launch();
        MainActivity_ main = next(MainActivity_.class);

        click(main.findViewById(R.id.bt_synchronize_notif));
        // The top activity is recreated mid-synchronisation, yet the registration must still
        // finish and the dialog close.
        top().recreate();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> push.registration("3569380356438091", token) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(db.getCentralsDao().queryForId(harbour.getId()).isSynchronizedWithNotificationsServer());
    }

    /** Logout from a central returns to the list without the initial navigation (CentralPresenter.logout). */
    @Test
    public void listAfterLogoutDoesNotReconnectToTheOnlyCentral() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());

        // Starts the list as a logout does, with CLEAR_TOP and initialNavigationRequired false.
        start(MainActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).initialNavigationRequired(false).get());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With a single central saved, no connecting dialog may appear within a second.
        assertNull("connecting", ShadowDialog.getLatestDialog());
    }

    /** Right after a rotation the new screen has no service yet (here it gets none) while its presenter has. */
    @Test
    public void connectionThatCannotStartNamesTheAppsSystem() throws Exception {
        open();
        // Making the service unbindable before recreation leaves the new screen without a service
        // binding.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ServerCommunicationService.class));
        top().recreate();
        MainActivity_ main = (MainActivity_) top().get();

        click(row(main, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        TextView message = dialog().findViewById(android.R.id.message);
        // The expected error is error_central with the system name filled in.
        assertEquals(main.getString(R.string.error_central, main.getString(R.string.gx_system_name)), message.getText().toString());
    }

    /**
     * Saves a central and marks it not synchronised with the push server, the state that shows the
     * synchronise button.
     */
    private Central unsynchronised(String name, String imeiOrMac, String code) throws Exception {
        Central added = addCentral(name, imeiOrMac, code);
        added.setSynchronizedWithNotificationsServer(false);
        db.getCentralsDao().update(added);
        return added;
    }

    /** The message of the synchronisation's summary, if it shows. */
    private static String summary(MainActivity_ main) {
        // Searches every shown dialog; the one whose message contains the failed_synchr_device
        // text is taken as the summary.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(main.getString(R.string.failed_synchr_device))) {
                return message.getText().toString();
            }
        }
        return null;
    }

    private boolean dialogShows(int view, int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog counts as not showing the text.
        TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(view);
        return shown != null && app.getString(text).equals(shown.getText().toString());
    }

    private void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item, then the looper idles so the
        // choice's effects are applied.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }
}
