/*
 * Settings screen built on a preference fragment. It resets the app or its intro flags, turns
 * password protection on, and exports or imports the stored centrals as a password-protected
 * backup. Export and import are chains of pickers and password dialogs: each step starts with a
 * request code, SettingsFragment_.onActivityResult calls the next handler, and the exporter and
 * importer fields carry state between steps. An import renumbers the loaded centrals after the
 * local ones, asks about each IMEI or MAC that already exists, then replaces and inserts in one
 * database transaction before starting a SynchronizationFragment.
 */
package pl.bralelix.gxcontrol.features.settings.mainSettings;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.main.SynchronizationFragment;
import pl.bralelix.gxcontrol.features.settings.backup.BackupModel;
import pl.bralelix.gxcontrol.features.settings.backup.BackupPasswordDialog_;
import pl.bralelix.gxcontrol.features.settings.backup.Importer;
import pl.bralelix.gxcontrol.features.settings.backup.ToDefaultDirectoryExporter;
import pl.bralelix.gxcontrol.features.settings.backup.ToUriExporter;
import pl.bralelix.gxcontrol.features.settings.notificationSettings.NotificationSettingsActivity_;
import pl.bralelix.gxcontrol.features.settings.password.PasswordHelper;
import pl.bralelix.gxcontrol.features.settings.password.PasswordPreference;
import pl.bralelix.gxcontrol.features.start.StartActivity_;

public class SettingsFragment extends PreferenceFragmentCompat implements SynchronizationFragment.SynchronizationFinishedCallback {
    /**
     * Request codes; SettingsFragment_.onActivityResult routes the results by them.
     */
    protected final static int CHOOSE_EXPORT_FILE_REQUEST = 1;
    protected final static int CHOOSE_IMPORT_FILE_REQUEST = 2;
    protected final static int EXPORT_PASSWORD_REQUEST = 3;
    protected final static int IMPORT_PASSWORD_REQUEST = 4;
    /**
     * MIME type for both the export create-document picker and the import open picker, so the
     * import picker is filtered to the same type that export writes.
     */
    private static final String EXPORT_MIME_TYPE = "text/plain";
    /**
     * Length of a MAC string; any IMEI-or-MAC value longer than this is formatted and described as
     * an IMEI, so a 12-character value is shown as a MAC.
     */
    private static final int MAX_MAC_LENGTH = 12;
    /**
     * Fragment-manager tag for the SynchronizationFragment added after a successful import.
     */
    private static final String SYNC_TAG = "SYNC_FRAGMENT";

    /**
     * Filled by SettingsFragment_.init_ before super.onCreate runs, so it is already set when the
     * preferences are added.
     */
    protected Prefs_ prefs;

    protected Gx app;

    /**
     * Set in onCreate; SettingsFragment_ adds the preferences only after that, so
     * setupPasswordPref can already query the centrals.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Created in onExportPassword with the password and read in onExportFileChosen, so the chosen
     * file is written with the password given one step earlier.
     */
    private ToUriExporter toUriExporter;
    /**
     * Created in onImportFileChosen with the picked URI; onImportPassword later gives it the
     * password.
     */
    private Importer importer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = DatabaseHelper.getInstance(getContext());

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    protected void onResetPrefClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_confirmation_title)
                .setMessage(R.string.reset_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> resetApp())
                .show();
    }

    /**
     * Clears all app data and starts StartActivity in a new task with the old task cleared, so no
     * earlier screen stays on the back stack. It then finishes the current activity.
     */
    private void resetApp() {
        app.clearAllData();
        StartActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
        getActivity().finish();
    }

    protected void onIntroResetPrefClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_intro_confirmation_title)
                .setMessage(R.string.reset_intro_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> resetIntro())
                .show();
    }

    /**
     * Sets each of the six intro-shown flags back to false; each put writes its flag separately.
     */
    private void resetIntro() {
        prefs.moduleInputSelectionIntroShown().put(false);
        prefs.centralConnectionIntroShown().put(false);
        prefs.centralDataIntroShown().put(false);
        prefs.centralDisabledNotificationIntroShown().put(false);
        prefs.centralEnabledNotificationIntroShown().put(false);
        prefs.centralModuleIntroShown().put(false);
    }


    protected PasswordPreference passwordPref;

    /**
     * Gives the password preference the stored salt. It disables the export preference only when
     * the centrals count is exactly zero; a null count or an SQLException leaves export enabled.
     */
    protected void setupPasswordPref() {
        passwordPref.setSalt(prefs.salt().get());

        try {
            Long count = databaseHelper.getCentralsDao().getCentralsCount();
            if (count != null && count == 0) {
                Preference exportPref = getPreferenceScreen().findPreference(getText(R.string.preference_key_export));
                exportPref.setEnabled(false);
            }
        } catch (SQLException e) {
            Debug.w(e, "Exception while getting number of centrals" + e.toString());
        }
    }

    /**
     * Returning false rejects the change, so switching protection on without a new password leaves
     * it off. On success a fresh salt is made, and the hash of the new password with that salt is
     * saved together with the salt in one apply. The preference then gets the same salt. Switching
     * off returns true and leaves the stored hash and salt as they are.
     */
    protected boolean onPasswordPrefChange(Preference pref, Boolean newValue) {
        if (newValue) {
            if (passwordPref.getNewPassword() == null) {
                return false;
            }
            String salt = PasswordHelper.generateSalt();
            String hash = PasswordHelper.generateHash(passwordPref.getNewPassword(), salt);
            prefs.edit()
                    .password().put(hash)
                    .salt().put(salt)
                    .apply();
            ((PasswordPreference)pref).setSalt(salt);
        }
        return true;
    }

    /**
     * First step of export: the dialog reports back under EXPORT_PASSWORD_REQUEST, which leads to
     * onExportPassword.
     */
    protected void onExportPrefClick() {
        DialogFragment passwordDialog = BackupPasswordDialog_.builder()
                .titleRes(R.string.export_password_title)
                .build();
        passwordDialog.setTargetFragment(this, EXPORT_PASSWORD_REQUEST);
        passwordDialog.show(getFragmentManager(), "dialog");
    }

    protected void onImportPrefClick() {
        showChooseImportFileDialog();
    }

    protected void onNotificationsPrefClick() {
        NotificationSettingsActivity_.intent(getActivity()).start();
    }

    /**
     * On KitKat and later the password is kept in a ToUriExporter and the user picks a target
     * file; the write happens in onExportFileChosen. Older versions write straight to the default
     * directory. The suggested name is the app name, a space and the settings label. A result that
     * is not OK does nothing.
     */
    protected void onExportPassword(int resultCode, String password) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                String fileName = getString(R.string.gx_app_name) + " " + getString(R.string.navigation_settings);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    toUriExporter = new ToUriExporter(getContext(), password);
                    showChooseExportFileDialog(fileName);
                } else {
                    new ToDefaultDirectoryExporter(getContext(), password)
                            .setFileName(fileName)
                            .setModel(buildExportModel())
                            .export();
                }
            }

            catch (Exception e) {
                Debug.i("Export failed. " + e.toString());
                Toast.makeText(getContext(), R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the model only now, so the file holds the centrals as they are when the file is
     * chosen. Any failure, including one inside the exporter, ends in the short export-failed
     * toast.
     */
    protected void onExportFileChosen(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                BackupModel model = buildExportModel();
                toUriExporter.setUri(uri)
                        .setModel(model)
                        .export();
            }

            catch (Exception e) {
                Debug.i("Export failed. " + e.toString());
                Toast.makeText(getContext(), R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the backup with the password, renumbers its centrals after the local ones and starts
     * the conflict check. A null model ends the import without any message; an exception shows the
     * import-failed toast.
     */
    protected void onImportPassword(int resultCode, String password) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                BackupModel backupModel = importer.setPassword(password).load();
                if (backupModel != null) {
                    List<Central> centralsToImport = backupModel.getEntities();
                    fixImportedCentralsOrderNumbers(centralsToImport);
                    importCentrals(centralsToImport);
                }
            } catch (Exception e) {
                Debug.e("Import failed: " + e.toString());
                Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the picked URI in a new Importer and then asks for the backup password, whose result
     * arrives under IMPORT_PASSWORD_REQUEST.
     */
    protected void onImportFileChosen(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            importer = new Importer(getContext(), uri);
            DialogFragment passwordDialog = BackupPasswordDialog_.builder()
                    .titleRes(R.string.import_password_title)
                    .build();
            passwordDialog.setTargetFragment(this, IMPORT_PASSWORD_REQUEST);
            passwordDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose where to create the file, with fileName as the
     * suggested title; the result arrives under CHOOSE_EXPORT_FILE_REQUEST.
     */
    private void showChooseExportFileDialog(String fileName) {
        Intent chooseFileIntent = new Intent();
        chooseFileIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        chooseFileIntent.setType(EXPORT_MIME_TYPE);
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFileIntent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(chooseFileIntent, CHOOSE_EXPORT_FILE_REQUEST);
    }

    private void showChooseImportFileDialog() {
        // ACTION_OPEN_DOCUMENT exists from KitKat on; older versions fall back to
        // ACTION_GET_CONTENT.
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
        Intent chooseFileIntent = new Intent(action);
        chooseFileIntent.setType(EXPORT_MIME_TYPE);
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(chooseFileIntent, getString(R.string.import_choose_file)), CHOOSE_IMPORT_FILE_REQUEST);
    }

    /**
     * Wraps the centrals from getOrderedList, in the order it returns them, into the model the
     * exporters write.
     */
    private BackupModel buildExportModel() throws SQLException {
        List<Central> centrals = databaseHelper.getCentralsDao().getOrderedList();
        return new BackupModel(centrals);
    }


    /**
     * getOrderedList is ascending, so its last element has the highest number. Example: local
     * numbers 3,4,5 mean imports get 6,7,8. With no local centrals, imports start at 0.
     */
    private void fixImportedCentralsOrderNumbers(List<Central> centralsToImport) throws SQLException {
        List<Central> localCentrals = databaseHelper.getCentralsDao().getOrderedList();
        Central lastLocalCentral = localCentrals.size() == 0 ? null : localCentrals.get(localCentrals.size() - 1);
        long nextCentralOrderNo = lastLocalCentral == null ? 0 : lastLocalCentral.getNumber() + 1;
        for (Central central : centralsToImport) {
            central.setNumber(nextCentralOrderNo);
            nextCentralOrderNo++;
        }
    }

    private void importCentrals(List<Central> centralsToImport) throws SQLException {
        // Starts the conflict search with nothing marked for replacement; the search itself calls
        // insertImportedCentrals once no conflict is left.
        findImportedCentralsDuplicatedImeisOrMacs(centralsToImport, new HashMap<String, Central>());
    }

    // Asks the user about one conflict at a time; each answer re-runs the search until no unresolved conflicts remain.
    private void findImportedCentralsDuplicatedImeisOrMacs(List<Central> centralsToImport, HashMap<String, Central> centralsToDelete) throws SQLException {
        for (Central centralToImport: centralsToImport) {
            Central existingCentral = databaseHelper.getCentralsDao().getCentralForImeiOrMac(centralToImport.getImeiOrMac());
            // An imported central is passed over when no local central has its IMEI or MAC, or
            // when that local central is already marked for replacement. Marked centrals are keyed
            // by IMEI or MAC.
            if ((existingCentral != null && centralsToDelete.containsKey(existingCentral.getImeiOrMac())) || existingCentral == null) {
                continue;
            } else {

                String existingFormattedImeiOrMac = getFormattedImeiOrMac(existingCentral.getImeiOrMac());

                // Only one dialog is shown per pass: the return below stops the loop, and the
                // chosen button restarts the scan from the first central. If the dialog is
                // dismissed without a button, neither branch runs and nothing is inserted.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.import_conflict_title_device, existingCentral.getName()))
                        .setMessage(getString(existingCentral.getImeiOrMac().length() > MAX_MAC_LENGTH ? R.string.import_conflict_device : R.string.import_conflict_mac_device, existingFormattedImeiOrMac, existingCentral.getName(), centralToImport.getName()))
                        .setPositiveButton(R.string.import_conflict_replace, (dialog, which) -> {
                            try {
                                // Replace: the local central is marked for deletion and the
                                // imported one takes its number. On the next pass the containsKey
                                // test skips this central.
                                centralsToDelete.put(existingCentral.getImeiOrMac(), existingCentral);
                                centralToImport.setNumber(existingCentral.getNumber());

                                findImportedCentralsDuplicatedImeisOrMacs(centralsToImport, centralsToDelete);

                            } catch (Exception e) {
                                Debug.i("Failed to find imported central for duplicated imei. " + e.toString());
                                Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.import_conflict_keep, (dialog, which) -> {
                            try {
                                // Keep: the imported central is dropped and each one numbered
                                // above it moves down by one. For example, imports 6, 7, 8 with 7
                                // kept leave 6 and 7.
                                centralsToImport.remove(centralToImport);
                                for (Central it : centralsToImport) {
                                    if (it.getNumber() > centralToImport.getNumber()) {
                                        it.setNumber(it.getNumber() - 1);
                                    }
                                }
                                findImportedCentralsDuplicatedImeisOrMacs(centralsToImport, centralsToDelete);
                            } catch (Exception e) {
                                Debug.i("Failed to find imported central for duplicated imei. " + e.toString());
                                Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
                return;
            }
        }
        insertImportedCentrals(centralsToImport, centralsToDelete.values());
    }

    // IMEIs are grouped with dashes, MACs are written as colon-separated byte pairs
    private String getFormattedImeiOrMac (String imeiOrMac) {
        if (imeiOrMac.length() > MAX_MAC_LENGTH) {
            // Example with 15 characters 123456789012345: dashes inserted at 2, 9 and 16 of the
            // growing string give 12-345678-901234-5. That is 18 characters, which the substring
            // keeps whole.
            return new StringBuilder(imeiOrMac)
                    .insert(2, "-")
                    .insert(9, "-")
                    .insert(16, "-")
                    .toString().substring(0, 18)
                    .toUpperCase(Locale.getDefault());
        } else {
            // Example with 12 characters aabbccddeeff: a colon after each pair gives
            // aa:bb:cc:dd:ee:ff: with 18 characters. substring(0, 17) drops the trailing colon,
            // and the result is upper-cased.
            return imeiOrMac.replaceAll("(.{2})", "$1:").substring(0, 17).toUpperCase(Locale.getDefault());
        }
    }

    private void insertImportedCentrals(List<Central> centralsToImport, Collection<Central> centralsToDelete) {
        // Checked once for the whole batch; without Play services no imported central keeps
        // notifications on.
        boolean googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;

        // One transaction, so a failure part way leaves the replaced centrals in place.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // Replaced centrals and their versions are deleted before any insert, so their names
            // are free again when the name check below runs.
            for (Central central : centralsToDelete) {
                databaseHelper.getCentralsDao().delete(central);
                databaseHelper.getVersionDao().delete(central.getVersion());
            }

            for (Central central : centralsToImport) {
                Central existingCentral;
                String centralName = central.getName();
                // Example: with Home and Home 2 already stored, the checks go Home, then Home 2,
                // then Home 3, and the central is saved as Home 3.
                int counter = 1;
                // append a number until the name is unique
                do {
                    existingCentral = databaseHelper.getCentralsDao().getCentralForName(central.getName());
                    if (existingCentral != null) {
                        counter++;
                        central.setName(centralName + " " + counter);
                    }
                } while (existingCentral != null);
                // A central with notifications on and Play services present is marked
                // unsynchronized, so it still has to reach the notifications server. Every other
                // central has notifications off and counts as synchronized.
                if(!googlePlayServicesAvailable || !central.areNotificationsOn()) {
                    central.setNotificationsOn(false);
                    central.setSynchronizedWithNotificationsServer(true);
                } else if (central.areNotificationsOn()) {
                    central.setSynchronizedWithNotificationsServer(false);
                }
                // A central that reaches this point with notifications off ends up with the
                // notification service disabled, notificationsOn set back to true and its filter
                // string reset.
                if (central.areNotificationsOn()) {
                    central.setNotificationServiceEnabled(true);
                } else {
                    central.setNotificationServiceEnabled(false);
                    central.setNotificationsOn(true);
                    central.setNotificationsFilter("0000000");
                }


                // The central is created before its version because createVersion is passed the
                // central; updateCentralVersion is then called with that version.
                databaseHelper.getCentralsDao().create(central);
                databaseHelper.getVersionDao().createVersion(central.getVersion(), central);
                databaseHelper.getCentralsDao().updateCentralVersion(central, central.getVersion());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Debug.w(e, "Exception while inserting imported config. " + e.toString());
            Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
            // Returning skips the success toast and the synchronization; the finally block still
            // ends the transaction.
            return;
        } finally {
            database.endTransaction();
        }

        Toast.makeText(getActivity(), getString(R.string.import_successful_device, String.valueOf(centralsToImport.size())), Toast.LENGTH_SHORT).show();
        // Added without a container under SYNC_TAG, with this fragment registered as its callback.
        SynchronizationFragment synchronizationFragment = new SynchronizationFragment();
        synchronizationFragment.setCallback(this);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(synchronizationFragment, SYNC_TAG);
        transaction.commit();
    }

    @Override
    public void synchronizationFinished() {
    }
}
