/*
 * Drives the central screen end to end against a stub central listening on a local port. Each test
 * saves a central in the database, then opens CentralActivity_ with its id and the stub's address.
 * The tabs are filled through the real bound communication service. Tests act through rows, action
 * modes, menus and the navigation drawer, then check both what the screen shows and what the stub
 * records, such as bypassed inputs or switched outputs. Some tests post or handle EventBus
 * messages directly, so sticky events are cleared after each test.
 */
package pl.bralelix.gxcontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.gxcontrol.app.AppTest.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.gxcontrol.R;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.GxController;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.GxEthmController;
import pl.bralelix.gxcontrol.features.central.fragment.EventsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.InputsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.OutputsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.TroublesFragment_;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.handlers.EventReadHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.NameReadHandler;
import pl.bralelix.gxcontrol.features.central.service.message.EndOfEventsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.NamesFetchedMessage;
import pl.bralelix.gxcontrol.features.central.service.message.crc.NameCrcMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.stubs.CentralStub;

@RunWith(RobolectricTestRunner.class)
public class CentralActivityTest {

    /**
     * The stub central the app connects to; restartCentral replaces it with one started from
     * edited data.
     */
    private CentralStub central;
    /**
     * Created in setUp; its binder is the one bindService hands to the activity.
     */
    private ServiceController<CentralCommunicationService> service;
    /**
     * Set by open and torn down in tearDown; it stays null in tests that open no screen.
     */
    private ActivityController<CentralActivity_> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed to the stub, and tests read the port actually used back through getPort
        // or getAddress.
        central = CentralStub.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // the bound service runs for real; Robolectric hands its binder to bindService
        service = Robolectric.buildService(CentralCommunicationService.class).create();
        // The binder is registered for exactly this component name, so the activity's binding must
        // name CentralCommunicationService to receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CentralCommunicationService.class),
                service.get().onBind(new Intent(app, CentralCommunicationService.class)));
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed first, then the service, then the stub
        // central.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        central.close();
        // Sticky events stay on the default bus between tests, and several tests read sticky
        // events, so they are removed here.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private CentralActivity_ open() throws Exception {
        // The default saved version is 0.0 with the GPRS_A module type and no date.
        return open(new Version(0, 0, null, Version.ModuleType.GPRS_A.getKey()));
    }

    /** Opens the central saved with this version (null: none). */
    private CentralActivity_ open(Version version) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The saved central copies the stub's code, IMEI or MAC and user, so it matches the stub
        // the app connects to.
        Central saved = new Central("Home", central.getCode(), central.getImeiOrMac(), central.getUser(), 0);
        db.getCentralsDao().create(saved);
        // A null version leaves the central saved without one, the case
        // aCentralSavedWithoutAVersionConnectsAndTakesTheReportedOne covers.
        if (version != null) {
            saved.setVersion(version);
            db.getVersionDao().createVersion(saved.getVersion(), saved);
            db.getCentralsDao().updateCentralVersion(saved, saved.getVersion());
        }

        // as MainPresenter.goToCentral starts it, with the address the connection server gave
        Intent intent = CentralActivity_.intent(app).centralId(saved.getId())
                .address(InetSocketAddress.createUnresolved("127.0.0.1", central.getPort())).get();
        // setup() runs the activity through create, start, resume and visible before the wait
        // below.
        controller = Robolectric.buildActivity(CentralActivity_.class, intent).setup();
        CentralActivity_ activity = controller.get();
        // Waits until the pager has an adapter, the point after which the helpers here look up the
        // tab fragments.
        waitFor(() -> activity.pager.getAdapter() != null);
        return activity;
    }

    /**
     * Returns the first attached fragment of that type, and fails the test with the type's simple
     * name when none is found.
     */
    private static <T extends Fragment> T fragment(CentralActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        // The fragments use either the platform list id or recycler_view for their list, so both
        // ids are tried.
        return list != null ? list : fragment.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Scrolls to the position and measures and lays the list out by hand at 1000 x 5000, so a view
     * holder exists for that position when it is looked up.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    /**
     * Taps a row, as the user selects an input or output, and runs an action of the action mode
     * that opens.
     */
    private static void selectAndRun(CentralActivity activity, RecyclerView list, int position, int actionId) throws Exception {
        row(list, position).performClick();
        // Idling the main looper runs the click's posted work, so the action mode exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The action must be visible for this selection; a hidden item fails here instead of being
        // run anyway.
        assertTrue(activity.getActionMode().getMenu().findItem(actionId).isVisible());
        activity.getActionMode().getMenu().performIdentifierAction(actionId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void openingACentralLoadsItsNamesAndStates() throws Exception {
        CentralActivity_ activity = open();

        assertEquals(4, activity.tabLayout.getTabCount());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        // one input violated and not bypassed
        waitFor(() -> "Inputs (1)".equals(activity.tabLayout.getTabAt(0).getText().toString()));
        RecyclerView inputs = list(fragment(activity, InputsFragment_.class));
        // Waits for all seven inputs before reading rows, since the names and states arrive
        // asynchronously.
        waitFor(() -> inputs.getAdapter().getItemCount() == 7);
        assertEquals("Front door", rowText(inputs, 0, R.id.name));
        // The row at position 5 must show its value formatted with two decimals followed by C.
        assertEquals("21.50 C", rowText(inputs, 5, R.id.coefficient));
    }

    @Test
    public void inputsAreLockedPermanentlyAndUnlocked() throws Exception {
        CentralActivity_ activity = open();
        RecyclerView inputs = list(fragment(activity, InputsFragment_.class));
        waitFor(() -> inputs.getAdapter().getItemCount() == 7);

        selectAndRun(activity, inputs, 0, R.id.action_lock_permanently);
        // The bypass is checked on the stub central's state, not on the screen.
        waitFor(() -> central.isInputBypassed(0));

        // the list comes back from the next system state, the input now locked
        waitFor(() -> ((InputsFragment_) fragment(activity, InputsFragment_.class)).getAdapter().getItems().get(0).lockedPermanently);
        selectAndRun(activity, inputs, 0, R.id.action_unlock);
        waitFor(() -> !central.isInputBypassed(0));
    }

    @Test
    public void outputsAreSwitchedOnAndOff() throws Exception {
        CentralActivity_ activity = open();
        // The page is chosen by the activity's own tab index for outputs, not by a fixed number.
        activity.goToPage(activity.getOutputsTabIndex());
        RecyclerView outputs = list(fragment(activity, OutputsFragment_.class));
        waitFor(() -> outputs.getAdapter().getItemCount() == 3);
        assertEquals("Siren", rowText(outputs, 0, R.id.name));

        selectAndRun(activity, outputs, 0, R.id.action_arm);
        waitFor(() -> central.isOutputOn(0));
        waitFor(() -> ((OutputsFragment_) fragment(activity, OutputsFragment_.class)).getAdapter().getItems().get(0).active);
        selectAndRun(activity, outputs, 0, R.id.action_disarm);
        waitFor(() -> !central.isOutputOn(0));
    }

    @Test
    public void troublesAreListedWithNamesAndTheirMemoryCleared() throws Exception {
        CentralActivity_ activity = open();
        activity.goToPage(activity.getTroublesTabIndex());
        RecyclerView troubles = list(fragment(activity, TroublesFragment_.class));
        waitFor(() -> troubles.getAdapter().getItemCount() == 3);
        assertEquals("Troubles (3)", activity.tabLayout.getTabAt(2).getText().toString());
        assertEquals("Mains power loss", rowText(troubles, 0, android.R.id.text1));

        // clickMenuItem returns whether the activity handled the item, so an unhandled clear
        // action fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_troubles));
        // Both trouble numbers held in the stub's memory must be cleared on the stub itself.
        waitFor(() -> !central.isTroubleInMemory(33) && !central.isTroubleInMemory(48));
        // only the active trouble is left
        waitFor(() -> troubles.getAdapter().getItemCount() == 1);
    }

    @Test
    public void eventsShowNewestThenOlderWithDetailsFilterAndLog() throws Exception {
        // Fifty events alternate codes 10 and 11, one minute apart, so the newest (i = 49) has
        // code 11 and the latest time 1714600000 + 2940.
        for (int i = 0; i < 50; i++) {
            central.addEvent(10 + i % 2, 1714600000L + 60 * i);
        }
        CentralActivity_ activity = open();
        activity.goToPage(activity.getEventsTabIndex());
        RecyclerView events = list(fragment(activity, EventsFragment_.class));
        // newest 40 and the footer
        waitFor(() -> events.getAdapter().getItemCount() == 41);
        // The top row is the newest event.
        assertEquals("Output switched off", rowText(events, 0, R.id.tv_name));

        // Scrolling past the footer asks for older events: 57 is the 50 added plus the 7 the stub
        // starts with, the count the next test sees with none added.
        events.scrollToPosition(40);
        events.scrollBy(0, 100);
        waitFor(() -> events.getAdapter().getItemCount() == 57);

        // Tapping a row opens a dialog whose message starts with the event's name and a newline.
        row(events, 0).performClick();
        assertTrue(message(latestDialog()).startsWith("Output switched off\n"));
    }

    @Test
    public void eventsAreFilteredByTypeAndTheLogIsSent() throws Exception {
        CentralActivity_ activity = open();
        activity.goToPage(activity.getEventsTabIndex());
        RecyclerView events = list(fragment(activity, EventsFragment_.class));
        waitFor(() -> events.getAdapter().getItemCount() == 7);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_filter));
        AlertDialog filter = latestDialog();
        ListView types = filter.getListView();
        // Position 2 ticks the third type in the dialog's list; the row view is taken from the
        // adapter because the list is never laid out.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the one event of that type, and no footer while filtered
        assertEquals(1, events.getAdapter().getItemCount());
        assertEquals("Mains power loss", rowText(events, 0, R.id.tv_name));

        // The send action starts a chooser; the mail intent inside it carries the log as
        // EXTRA_TEXT, headed by the central's name and IMEI or MAC.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String log = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(log, log.startsWith("Home (356938035643809)\n") && log.contains(" - Mains power loss"));
    }

    @Test
    public void newEventsAreCountedUntilTheEventsTabIsOpened() throws Exception {
        CentralActivity_ activity = open();
        // Waits until the events tab shows a count, then takes that count as the baseline.
        waitFor(() -> eventCount(activity) > 0);
        int before = eventCount(activity);

        // Event times are given in seconds, hence the division of the millisecond clock by 1000.
        central.addEvent(20, System.currentTimeMillis() / 1000);
        waitFor(() -> eventCount(activity) > before);

        activity.goToPage(activity.getEventsTabIndex());
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the events tab clears the count, leaving the bare title.
        assertEquals("Events", activity.tabLayout.getTabAt(3).getText().toString());
    }

    /**
     * The count in the events tab's title, "Events (n)", or 0.
     */
    private static int eventCount(CentralActivity activity) {
        String title = activity.tabLayout.getTabAt(3).getText().toString();
        // Every non-digit is stripped, so "Events (12)" yields 12; a title without a bracket gives
        // 0.
        return title.contains("(") ? Integer.parseInt(title.replaceAll("\\D", "")) : 0;
    }

    @Test
    public void aboutTheCentralAndHelpAreShown() throws Exception {
        CentralActivity_ activity = open();

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_about));
        // The about message is the module name, a newline, then the version and date the central
        // reports.
        assertEquals("GPRS-A\nv2.14 2024-03-18", message(latestDialog()));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void aStoredVersionWithoutItsDateTakesTheReportedOne() throws Exception {
        // The stored version has numbers but no date, yet the dialog shows the same text as with
        // the default version, so the reported date must fill the gap.
        CentralActivity_ activity = open(new Version(2, 14, null, Version.ModuleType.GPRS_A.getKey()));

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_about));
        assertEquals("GPRS-A\nv2.14 2024-03-18", message(latestDialog()));
    }

    @Test
    public void aCentralSavedWithoutAVersionConnectsAndTakesTheReportedOne() throws Exception {
        CentralActivity_ activity = open(null);

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_about));
        assertEquals("GPRS-A\nv2.14 2024-03-18", message(latestDialog()));
    }

    @Test
    public void theServiceEndsThoughNoConnectionWasStarted() {
        // With a null first argument the test expects no connection to start; destroying the
        // service must then leave no sticky ErrorMessage.
        service.get().startCentralConnection(null, central.getAddress());
        service.destroy();
        assertNull(EventBus.getDefault().getStickyEvent(ErrorMessage.class));
    }

    /** Starts the central again with another user and module type. */
    private void restartCentral(String user, int moduleType) throws Exception {
        central.close();
        // The stub's default data file is read as JSON, only user and moduleType are overwritten,
        // and a new stub starts from the edited text.
        JsonObject data = JsonParser.parseReader(new FileReader(CentralStub.DEFAULT_DATA)).getAsJsonObject();
        data.addProperty("user", user);
        data.addProperty("moduleType", moduleType);
        central = CentralStub.start(0, new StringReader(data.toString()));
    }

    @Test
    public void aboutACentralOfAnUnlistedModuleTypeShowsNoModuleName() throws Exception {
        // Module type 9 has no name in the app's list, so the about text begins with the newline.
        restartCentral(central.getUser(), 9);
        CentralActivity_ activity = open();

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_about));
        assertEquals("\nv2.14 2024-03-18", message(latestDialog()));
    }

    @Test
    public void anEthmUsersCodeIsThePasswordOfItsCommands() throws Exception {
        // The stub runs with user 1234 and the ETHM module type, and the saved central gets a
        // matching ETHM version; the lock must still reach the stub.
        restartCentral("1234", Version.ModuleType.ETHM_A.getKey());
        CentralActivity_ activity = open(new Version(0, 0, null, Version.ModuleType.ETHM_A.getKey()));
        RecyclerView inputs = list(fragment(activity, InputsFragment_.class));
        waitFor(() -> inputs.getAdapter().getItemCount() == 7);

        selectAndRun(activity, inputs, 0, R.id.action_lock_permanently);
        waitFor(() -> central.isInputBypassed(0));
    }

    @Test
    public void namesReadAgainAfterTheirChecksumChangedAreSaved() throws Exception {
        Central saved = open().getPresenter().getCentral();
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);

        // the checksums a central reports once its input and output names were edited
        EventBus.getDefault().post(new NameCrcMessage(Arrays.asList(
                new Crc(null, "input", 4242, null), new Crc(null, "output", 4242, null))));
        waitFor(() -> posted.namesFetched);
        // Unregistered before the asserts so this Posted instance stops receiving events.
        EventBus.getDefault().unregister(posted);
        assertEquals(4242, saved.getCrcForName("input").getChecksum());
        assertEquals(4242, saved.getCrcForName("output").getChecksum());
    }

    /** Collects what the app posts. */
    public static class Posted {
        /**
         * Every EventsStateMessage received, in arrival order.
         */
        final List<EventsStateMessage> events = new ArrayList<>();
        /**
         * volatile because the flag may be set on another thread than the one polling it in
         * waitFor.
         */
        volatile boolean namesFetched;

        @Subscribe
        public void onEvents(EventsStateMessage message) {
            events.add(message);
        }

        @Subscribe
        public void onNamesFetched(NamesFetchedMessage message) {
            namesFetched = true;
        }
    }

    /**
     * An event read whose newer record was never written (8 x 0xFF, the reply's last bytes), and
     * name replies of the 64-input layout.
     */
    @Test
    public void repliesAreReadAtTheirPlaces() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        // A 19-byte reply; each -1 is 0xFF as a Java byte. The second event posted must carry
        // index 100 and code 7, and the handler must post the sticky end-of-events message.
        new EventReadHandler().handle(new byte[] {0, 100, 2, 0, 0, 7, 0, 0, 0, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1},
                new GxController());
        EventBus.getDefault().unregister(posted);
        assertEquals(100, (int) posted.events.get(0).getEventList().get(1).getIndex());
        assertEquals(7, (int) posted.events.get(0).getEventList().get(1).getCode());
        assertNotNull(EventBus.getDefault().getStickyEvent(EndOfEventsMessage.class));

        // 657 zero bytes: with byte 0 set to 1 the handler must post no input names, while with
        // byte 1 set instead it posts them, the first input numbered 32.
        byte[] names = new byte[657];
        names[0] = 0x01;
        new NameReadHandler(EventBus.getDefault()).handle(names, new GxEthmController());
        assertNull(EventBus.getDefault().getStickyEvent(InputNamesMessage.class));
        names[0] = 0;
        names[1] = 0x01;
        new NameReadHandler(EventBus.getDefault()).handle(names, new GxEthmController());
        assertEquals(32, EventBus.getDefault().getStickyEvent(InputNamesMessage.class).getInputComponents().get(0).getNumber());
    }

    @Test
    public void logoutGoesBackToTheListWithoutReconnectingAndExitClosesTheApp() throws Exception {
        CentralActivity_ activity = open();

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_logout));
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), list.getComponent().getClassName());
        // A missing extra would read as true here, so the check fails unless the list is started
        // with initialNavigationRequired set to false.
        assertFalse(list.getBooleanExtra("initialNavigationRequired", true));
        assertTrue(activity.isFinishing());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.central_exit));
        // Exit starts the list again with exitApp set.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("exitApp", false));
    }

    @Test
    public void aDroppedLinkShowsTheLostConnectionDialog() throws Exception {
        CentralActivity_ activity = open();

        // the app finds the link gone when its keep-alive can't be written, 20 s after each other
        central.dropConnection();
        // The 70000 ms limit leaves room for three 20 s keep-alive intervals and part of a fourth
        // before the loss must show.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && activity.getString(R.string.connection_lost).equals(message(latestDialog())), 70000);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog finishes the central screen.
        assertTrue(activity.isFinishing());
    }
}
