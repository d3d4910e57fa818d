/*
 * Drives the add-central wizard under Robolectric through its three ways in (a typed form, a QR
 * scan and SMS auto-discovery), then checks the database, the wizard's page and data, dialogs, and
 * a push server started for each test in a temporary folder. setUp starts that server, grants
 * phone-state permission, builds the activity and picks the GSM card, so each test starts after
 * that choice. The helpers build on one another: toNotifications fills the form for a central the
 * server has seen and waits for page 3, requestSmsAutoDiscovery builds on enterSmsPhone, and push
 * hands a message to the listener service on another thread. click idles the main looper before
 * and after each tap so that posted work settles.
 */
package pl.bralelix.gxcontrol.features.managment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.gxcontrol.app.AppTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.gxcontrol.PushTestSupport;
import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodeEncryptor;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodeScannerActivity_;
import pl.bralelix.gxcontrol.features.notification.MyGcmListenerService_;
import pl.bralelix.stubs.PushServer;

/** The add-central wizard as MainPresenter starts it, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class CreateCentralActivityTest {

    /**
     * Typed into the form; the push server knows this central under IMEI + "1", the key
     * toNotifications, push and the registration lookup all use.
     */
    private static final String IMEI = "356938035643809";
    /**
     * A full-length code the form accepts; formShowsWhatIsWrong shows that "01 23" is refused as
     * incorrect_data.
     */
    private static final String CODE = "0123456789ABCDEF";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private PushServer server;
    private Application app;
    private ActivityController<CreateCentralActivity_> screen;
    private CreateCentralActivity_ activity;

    @Before
    public void setUp() throws Exception {
        // Each test seeds the server with centralConnected before the form is sent, so the server
        // check has a known central to answer for.
        server = PushTestSupport.start(storage.getRoot());
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is created, so the screen starts with the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() runs the activity through create, start, resume and visible, so views can be
        // looked up straight away.
        screen = Robolectric.buildActivity(CreateCentralActivity_.class, CreateCentralActivity_.intent(app).get()).setup();
        activity = screen.get();
        // Every test starts with the GSM card picked; addsACentralByHand relies on it when it
        // expects the saved module type GSM_X.
        click(R.id.gsm_cardview);
    }

    @Test
    public void addsACentralByHand() throws Exception {
        toNotifications();
        click(R.id.sw_alarms);
        ViewGroup filters = activity.findViewById(R.id.ll_filters);
        // Filter rows are picked by child index: indices 0 and 3 reach the server as event types
        // [1,4], one above each index.
        filters.getChildAt(0).performClick();
        filters.getChildAt(3).performClick();
        click(R.id.bt_step_next);
        // Saving ends with the activity finishing, so the database and server are read only after
        // isFinishing turns true.
        waitFor(activity::isFinishing);

        Central saved = DatabaseHelper.getInstance(app).getCentralsDao().getCentralForImeiOrMac(IMEI);
        assertEquals("Home", saved.getName());
        assertEquals(Version.ModuleType.GSM_X.getKey(), (int) saved.getVersion().getCentralType());
        assertTrue(saved.isSynchronizedWithNotificationsServer());
        // The registration is looked up by IMEI + "1" and this app's FCM token, and its eventTypes
        // value is compared as text.
        assertEquals("[1,4]", server.registration(IMEI + "1", token()).get("eventTypes").toString());
    }

    @Test
    public void introAndAutomaticSwitchLeaveAlarmsOn() throws Exception {
        toNotifications();
        // alarms chosen before the intro plays; its first step switches them on too
        activity.findViewById(R.id.sw_alarms).performClick();
        ((ViewGroup) activity.findViewById(R.id.ll_filters)).getChildAt(0).performClick();
        // Runs work posted for the next second so that the intro's first step, with its block_view
        // overlay, is up before the tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(R.id.block_view);
        // Position 0 of the filter string is the alarm flag; it must still be '1' after the intro
        // step, although the switch had already been turned on by hand.
        assertEquals('1', activity.getCentral().getNotificationsFilter().charAt(0));
        // Two more taps finish the intro.
        click(R.id.block_view);
        click(R.id.block_view);

        // back and on again: the intro is done, so the switch goes on by itself
        click(R.id.bt_step_back);
        click(R.id.bt_step_next);
        assertEquals('1', activity.getCentral().getNotificationsFilter().charAt(0));

        // a page whose view the pager dropped is set up once its view is back
        activity.goToPage(1);
        // The idle lets page 1 finish its setup; its SMS card being shown proves the page was set
        // up again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.sms_cardview).isShown());
    }

    /** A device without Play services. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class NoPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    @Config(shadows = NoPlayServices.class)
    public void alarmsStayOffWithoutPlayServices() throws Exception {
        toNotifications();
        click(R.id.sw_alarms);
        // Without Play services the tap is refused: the switch stays unchecked and the central
        // keeps notifications off.
        assertFalse(((Checkable) activity.findViewById(R.id.sw_alarms)).isChecked());
        assertFalse(activity.getCentral().areNotificationsOn());
    }

    @Test
    public void leavingTheWizardDropsItsWaitingSteps() throws Exception {
        // the notifications intro's next step is waiting
        toNotifications();
        // Lets the intro show; the tap below queues its next step, and the activity is destroyed
        // while that step waits.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.block_view).performClick();
        screen.pause().stop().destroy();
        // There is no assertion: the test passes if running the queued steps after destroy throws
        // nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // back to the input page: its intro and the module page's (whose view is made anew) are waiting
        screen = Robolectric.buildActivity(CreateCentralActivity_.class, CreateCentralActivity_.intent(app).get()).setup();
        activity = screen.get();
        click(R.id.gsm_cardview);
        click(R.id.manual_cardview);
        // Clicked directly rather than through click(), so nothing is idled and the waiting steps
        // are still queued when the screen is destroyed.
        activity.findViewById(R.id.bt_step_back).performClick();
        screen.pause().stop().destroy();
        // nothing of it plays on the screen that is gone
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void formShowsWhatIsWrong() throws Exception {
        // A saved central with the same name and the IMEI used below, so the second attempt
        // clashes on both fields.
        Central other = new Central("Home", CODE, "356938035643817", "600100200", 0);
        DatabaseHelper.getInstance(app).getCentralsDao().create(other);
        click(R.id.manual_cardview);

        // Empty name, a 7-digit IMEI and a short spaced code each fail the local checks, one error
        // per field.
        fillForm("", "3569380", "01 23");
        click(R.id.bt_step_next);
        assertEquals(app.getString(R.string.error_empty), error(R.id.til_name));
        assertEquals(app.getString(R.string.incorrect_data), error(R.id.til_imeiOrMac));
        assertEquals(app.getString(R.string.incorrect_data), error(R.id.til_code));

        fillForm("Home", "356938035643817", CODE);
        click(R.id.bt_step_next);
        assertEquals(app.getString(R.string.error_taken_name_device), error(R.id.til_name));
        assertEquals(app.getString(R.string.error_taken_device), error(R.id.til_imeiOrMac));
        // With errors shown the wizard stays on page 2, the form.
        assertEquals(2, activity.getPagerCurrentItem());
    }

    @Test
    public void serverCheckRefusesWrongDataAndOtherCentralTypes() throws Exception {
        server.centralConnected(IMEI + "1", CODE, "GX", true, "127.0.0.1");
        // Two centrals the server has seen, one of type GX and one of type VERSA, each under its
        // IMEI + "1".
        server.centralConnected("356938035643817" + "1", CODE, "VERSA", true, "127.0.0.1");
        click(R.id.manual_cardview);

        fillForm("Home", IMEI, "FEDCBA9876543210");
        click(R.id.bt_step_next);
        // The server check answers asynchronously, so the dialog is polled for; message() gives ""
        // when there is no dialog or no message view, so the lambda never throws while waiting.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.error_auth_device)));

        fillForm("Home", "356938035643817", CODE);
        click(R.id.bt_step_next);
        // For a central of another type the wizard shows a dialog whose tv_app_name starts with
        // that type, and stays on the form.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_app_name) != null);
        TextView app = ShadowDialog.getLatestDialog().findViewById(R.id.tv_app_name);
        assertTrue(app.getText().toString().startsWith("VERSA"));
        assertEquals(2, activity.getPagerCurrentItem());
    }

    @Test
    public void addsACentralFromAQrCode() throws Exception {
        String json = "{\"device\"=\"GX\",\"name\"=\"Shop\",\"id\"=\"" + CODE + "\",\"imei\"=\"" + IMEI + "\"}";
        // The scanned text is this JSON encrypted with a password; the wizard has to be given the
        // same password to read it.
        String scanned = QrCodeEncryptor.encryptQRCode("Secret1", json);
        // The device's line number is set so that the user field can be filled from it after a
        // successful scan.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("+48600100200");
        click(R.id.qr_cardview);
        // The QR card starts the scanner for a result; the test answers that request itself
        // through scanned().
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeScannerActivity_.class.getName(), scan.getComponent().getClassName());

        // A wrong password gives a qr_scan_failed dialog and leaves the form unfilled.
        scanned(scan, scanned, "Wrong1");
        assertEquals(app.getString(R.string.qr_scan_failed), message(ShadowDialog.getLatestDialog()));

        // The same request is answered again; with the right password the name, IMEI and code come
        // from the QR text and the user from the line number.
        scanned(scan, scanned, "Secret1");
        assertEquals("Shop", text(R.id.et_name));
        assertEquals(IMEI, activity.getCentral().getImeiOrMac());
        assertEquals(CODE, activity.getCentral().getCode());
        assertEquals("+48600100200", text(R.id.et_user));
    }

    @Test
    public void addsACentralBySmsAutoDiscovery() throws Exception {
        String key = requestSmsAutoDiscovery();

        // SUCCESS with the key that went out by SMS moves the wizard to page 2 with the IMEI, code
        // and phone number from the push.
        push("SUCCESS", key);
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.getPagerCurrentItem());
        assertEquals(IMEI, activity.getCentral().getImeiOrMac());
        assertEquals(CODE, activity.getCentral().getCode());
        assertEquals("600100200", activity.getCentral().getUser());
    }

    @Test
    public void smsAutoDiscoveryTimesOutOrFails() throws Exception {
        requestSmsAutoDiscovery();
        // Moving the main looper's clock 240 seconds ahead runs out the wait, and the error dialog
        // shows.
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.error_autodiscovery_msg), message(ShadowDialog.getLatestDialog()));

        String key = requestSmsAutoDiscovery();
        push("FAILURE", key);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_autodiscovery_msg), message(ShadowDialog.getLatestDialog()));
        // After FAILURE the wizard stays on page 1.
        assertEquals(1, activity.getPagerCurrentItem());

        requestSmsAutoDiscovery();
        // SUCCESS without an authorization key is refused with the same error.
        push("SUCCESS", null);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_autodiscovery_msg), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void abortingOrLeavingTheSmsWaitEndsIt() throws Exception {
        enterSmsPhone();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the push server's answer comes to the main thread, as Retrofit's callbacks do
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ShadowLooper.idleMainLooper();
        // The wait was aborted, so that answer must not start the SMS app.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        requestSmsAutoDiscovery();
        // Leaving during the wait and then running out the clock must show nothing on the
        // destroyed screen; it passes if nothing throws.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS);
    }

    /** Sends the phone number, and returns the key the app sends the module by SMS. */
    private String requestSmsAutoDiscovery() throws Exception {
        enterSmsPhone();
        // The SMS intent only starts after the server has answered, so it is polled for.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:600100200", sms.getDataString());
        // Returns the second piece of sms_body split on "="; for a body "K=abc" that is "abc".
        return sms.getStringExtra("sms_body").split("=")[1];
    }

    /** An SMS app, and the phone number typed for the SMS download. */
    private void enterSmsPhone() {
        // Registers an activity that takes ACTION_SENDTO with the sms scheme, so the package
        // manager has something to resolve the wizard's SMS intent to.
        ComponentName messages = new ComponentName("org.example.sms", "org.example.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sms");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, filter);

        click(R.id.sms_cardview);
        // The phone-number dialog is the DialogFragment tagged "dialog".
        AlertDialog phone = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ((EditText) phone.findViewById(R.id.et_device_phone)).setText("600100200");
        phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The push server's answer to the module's SMS, delivered as FCM does, off the main thread. */
    private void push(String result, String key) throws Exception {
        // Data keys match what the listener reads for auto-discovery; mac uses the same IMEI + "1"
        // key as the server.
        RemoteMessage message = new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("type", "auto-discovery").addData("mac", IMEI + "1").addData("result", result)
                .addData("id", CODE).addData("authorizationKey", key).addData("phoneNumber", "600100200")
                .build();
        MyGcmListenerService_ service = Robolectric.buildService(MyGcmListenerService_.class).create().get();
        // Runs onMessageReceived on a new single-thread executor and blocks on get() until it
        // returns; any exception comes back wrapped in ExecutionException, and the work is done
        // before the test idles the main looper.
        Executors.newSingleThreadExecutor().submit(() -> service.onMessageReceived(message)).get();
    }

    /** The scanner's answer as the activity result arrives, then the password asked for. */
    private void scanned(Intent scan, String text, String password) {
        // Delivers the scanner's answer as the result of the request recorded in scan.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(CreateCentralActivity_.CENTRAL_DATA_EXTRA, text));
        ShadowLooper.idleMainLooper();
        // The password prompt is the DialogFragment tagged "dialog", shown once the result has
        // been handled.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.bt_positive).performClick();
        // Gives decryption and form filling a second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The data of a central the push server knows, typed by hand, up to the notifications page. */
    private void toNotifications() {
        server.centralConnected(IMEI + "1", CODE, "GX", true, "127.0.0.1");
        click(R.id.manual_cardview);
        fillForm("Home", IMEI, CODE);
        click(R.id.bt_step_next);
        // Page 3 holds the notification settings; the server check in between is asynchronous.
        waitFor(() -> activity.getPagerCurrentItem() == 3);
    }

    private void fillForm(String name, String imei, String code) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_imeiOrMac)).setText(imei);
        ((EditText) activity.findViewById(R.id.et_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_user)).setText("600100200");
    }

    private void click(int id) {
        // Runs pending posts before the tap, so the view is in its settled state when it is
        // clicked.
        ShadowLooper.idleMainLooper();
        activity.findViewById(id).performClick();
        // Then lets work delayed up to a second after the tap run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static String message(Dialog dialog) {
        // "" when there is no dialog or it has no standard message view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static String token() {
        // Reads the token task's result straight away, so it assumes that task has completed;
        // Tasks.getResult throws if it has not.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }
}
