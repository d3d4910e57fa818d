/*
 * Exercises the settings screen: the password lock, full reset, intro reset, and backup export and
 * import with conflicts and numbering. Helpers open the activity, click a preference by key,
 * answer the file picker with a file from the temporary folder and type into whichever password
 * dialog is showing. AppTest supplies the application, preferences, database, the stub central and
 * push server, and helpers such as dialog, click, idle and nextIntent. Backup files for the import
 * tests are written through the same exporter the app uses.
 */
package pl.bralelix.gxcontrol.features.settings.mainSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.AppTest;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.notification.HandleNotifClickService;
import pl.bralelix.gxcontrol.features.settings.backup.BackupModel;
import pl.bralelix.gxcontrol.features.settings.backup.ToUriExporter;
import pl.bralelix.gxcontrol.features.settings.password.PasswordHelper;
import pl.bralelix.gxcontrol.features.start.StartActivity_;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity_ activity;
    private SettingsFragment_ settings;

    private void open() {
        activity = start(SettingsActivity_.intent(app).get());
        // The preferences live in the fragment held in the activity's R.id.fragment container.
        settings = (SettingsFragment_) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private void choose(int key) {
        // Preferences are looked up by their key string, and idle lets the dialog or activity the
        // click starts come up.
        settings.findPreference(settings.getString(key)).performClick();
        idle();
    }

    private void confirm(int button) {
        click(this.<AlertDialog>dialog().getButton(button));
    }

    /** Types into the dialog showing (a backup or app password) and confirms. */
    private void typePassword(String password) {
        Dialog dialog = dialog();
        EditText field = first(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(password);
        // The app's own password dialog has an et_password field with a separate bt_positive
        // button; any other dialog is an AlertDialog confirmed by its positive button.
        click(field.getId() == R.id.et_password ? dialog.findViewById(R.id.bt_positive)
                : ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Answers the file picker the settings opened with a file. */
    private void pick(File file) {
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Hands the picker's request back as if the user chose the file, with the file's URI as
        // data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void importBackup(File file, String password) {
        choose(R.string.preference_key_import);
        pick(file);
        typePassword(password);
    }

    @Test
    public void tapOnACentralsNotificationWhileLockedConnectsAfterThePassword() {
        String salt = PasswordHelper.generateSalt();
        // Stores the salted hash the app checks, so the app starts locked without going through
        // the settings.
        prefs.edit().passwordEnabled().put(true).salt().put(salt)
                .password().put(PasswordHelper.generateHash("secret1", salt)).apply();
        open();
        // Returning from the background shows the password prompt, which is still up when the
        // notification intent arrives.
        backgroundAndReturn();

        // HandleNotifClickService's intent to the app's top screen
        top().newIntent(new Intent(app, SettingsActivity_.class).setAction(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL)
                .putExtra(HandleNotifClickService.EXTRA_IMEI_OR_MAC, central.getImeiOrMac()));
        // Only after the right password is the pending intent passed on to the main screen with
        // its action and extra intact.
        typePassword("secret1");

        Intent main = nextIntent(MainActivity_.class);
        assertEquals(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL, main.getAction());
        assertEquals(central.getImeiOrMac(), main.getStringExtra(HandleNotifClickService.EXTRA_IMEI_OR_MAC));
    }

    @Test
    public void resetClearsAllDataAndStartsAnew() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        open();

        choose(R.string.preference_key_reset);
        confirm(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0L, (long) db.getCentralsDao().getCentralsCount());
        // After the reset the app treats the next launch as the first.
        assertTrue(prefs.firstStart().get());
        // The start screen must clear the task so the old screens are gone; the mask check passes
        // whatever other flags are set.
        assertTrue((nextIntent(StartActivity_.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void introResetShowsTheIntrosAgain() {
        prefs.centralDataIntroShown().put(true);
        prefs.centralModuleIntroShown().put(true);
        open();

        choose(R.string.preference_key_intro_reset);
        confirm(AlertDialog.BUTTON_POSITIVE);

        assertFalse(prefs.centralDataIntroShown().get());
        assertFalse(prefs.centralModuleIntroShown().get());
    }

    @Test
    public void passwordSetInSettingsIsAskedUntilSwitchedOff() {
        open();
        choose(R.string.preference_key_password_enabled);
        typePassword("secret1");
        assertTrue(prefs.passwordEnabled().get());

        backgroundAndReturn();
        // Returning while the password is on asks for it first, and switching it off asks for it
        // again.
        typePassword("secret1");
        choose(R.string.preference_key_password_enabled);
        typePassword("secret1");
        assertFalse(prefs.passwordEnabled().get());

        Dialog last = dialog();
        backgroundAndReturn();
        // With the password off no new prompt appears, so the latest dialog is still the one from
        // before.
        assertEquals(last, dialog());
    }

    @Test
    public void backupIsExportedWithAPasswordAndImportedBackReplacingOrKeepingDuplicates() throws Exception {
        Central home = addCentral("Home", central.getImeiOrMac(), central.getCode());
        Central office = addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        File file = storage.newFile("backup.txt");
        open();

        choose(R.string.preference_key_export);
        // Export asks for the password first, then for the file.
        typePassword("backup1");
        pick(file);
        assertEquals(activity.getString(R.string.export_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(file.length() > 0);

        importBackup(file, "wrong1");
        // A wrong password shows the invalid message in the dialog instead of importing.
        assertEquals(activity.getString(R.string.import_invalid),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        importBackup(file, "backup1");
        // Each central already present raises its own conflict dialog: replacing gives Home a new
        // id, keeping leaves Office's id unchanged.
        confirm(AlertDialog.BUTTON_POSITIVE); // replace Home
        confirm(AlertDialog.BUTTON_NEGATIVE); // keep Office
        // Only the replaced Home counts as imported, so the toast reports 1 device.
        assertEquals(activity.getString(R.string.import_successful_device, "1"), ShadowToast.getTextOfLatestToast());
        List<Central> centrals = db.getCentralsDao().getOrderedList();
        assertEquals(2, centrals.size());
        assertNotEquals(home.getId(), db.getCentralsDao().getCentralForName("Home").getId());
        assertEquals(office.getId(), db.getCentralsDao().getCentralForName("Office").getId());
    }

    @Test
    public void importedCentralsAreNumberedAfterTheLocalOnes() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        Central garage = newCentral("Garage", "A1B2C3D4E5F6");
        garage.setNotificationsOn(true);
        // The push server stub learns Garage under its MAC plus four zeros, the identifier the
        // registration is looked up by below.
        push.centralConnected("A1B2C3D4E5F60000", garage.getCode(), "GX", true, "127.0.0.1");
        File file = backup("backup1", garage);
        open();

        importBackup(file, "backup1");

        // Two local centrals already hold numbers, so the imported one gets number 2.
        assertEquals(Long.valueOf(2), db.getCentralsDao().getCentralForName("Garage").getNumber());
        // with Play services its notifications stay on and the synchronisation registers it
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Waits for both the registration and the close of the synchronisation dialog, which
        // follow the import.
        waitFor(() -> push.registration("A1B2C3D4E5F60000", token) != null && !ShadowDialog.getLatestDialog().isShowing());
        // The filter "1111111" gives all seven event types.
        assertEquals("[1,2,3,4,5,6,7]", push.registration("A1B2C3D4E5F60000", token).get("eventTypes").toString());
    }

    @Test
    public void failedImportReportsTheFailureOnlyAndKeepsTheReplacedCentral() throws Exception {
        Central home = addCentral("Home", "A1B2C3D4E5F6", "0011223344556677");
        // The backed-up central has no name and the local Home's MAC, so importing it raises a
        // conflict and then fails.
        File file = backup("backup1", newCentral(null, "A1B2C3D4E5F6"));
        open();

        importBackup(file, "backup1");
        confirm(AlertDialog.BUTTON_POSITIVE); // replace Home

        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        // No synchronisation fragment is left behind after the failure.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SYNC_FRAGMENT"));
        // Replacing was confirmed, yet Home keeps its id and the count stays 1.
        assertEquals(home.getId(), db.getCentralsDao().getCentralForName("Home").getId());
        assertEquals(1L, (long) db.getCentralsDao().getCentralsCount());
    }

    @Test
    public void backupModelIteratesOverEachCentralOnce() {
        Iterator<Central> centrals = new BackupModel(Arrays.asList(newCentral("Home", "A1B2C3D4E5F6"))).iterator();
        assertEquals("Home", centrals.next().getName());
        assertFalse(centrals.hasNext());
    }

    private static Central newCentral(String name, String mac) {
        Central central = new Central(name, "0011223344556677", mac, "555010203", 1);
        central.setNotificationsFilter("1111111");
        // Every central built here has the notification filter "1111111" and a version of module
        // type ETHM_A.
        central.setVersion(new Version(0, 0, null, Version.ModuleType.ETHM_A.getKey()));
        return central;
    }

    /** A backup file as the export writes it. */
    private File backup(String password, Central... centrals) throws Exception {
        File file = storage.newFile();
        // Writes the given centrals, protected by the password, to a fresh temporary file the way
        // the export does.
        new ToUriExporter(app, password).setUri(Uri.fromFile(file)).setModel(new BackupModel(Arrays.asList(centrals))).export();
        return file;
    }
}
