/*
 * Drives the add and edit flow for a central: it loads or creates the Central held by the view,
 * validates the entered name, IMEI or MAC, code and user, checks those credentials with the push
 * server, registers or unregisters notifications there, and finally stores the central and its
 * version in the database. Navigation enters through stepperNext; on the data page, validate leads
 * to a server lookup, and the lookup's callbacks move the pager on. Saving runs in two rounds:
 * saveCentral first starts a push register or unregister when one is needed and returns, then the
 * push callbacks set notificationsManaged and call saveCentral again, which writes to the
 * database. Scanning a QR code fills the form by decrypting the scanned data with a password,
 * adding the phone number when it can be read. State shared across these calls includes a snapshot
 * of the initial notification settings, the last credentials the server accepted, and isEthm,
 * which prepareKey sets.
 */
package pl.bralelix.gxcontrol.features.managment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.noties.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.SecuredPresenter;
import pl.bralelix.gxcontrol.features.managment.fragment.CentralDataFragment;
import pl.bralelix.gxcontrol.features.managment.fragment.ModuleInputSelectionFragment;
import pl.bralelix.gxcontrol.features.managment.fragment.NotificationsFragment;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodeDecryptor;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodeScannerActivity_;
import pl.bralelix.gxcontrol.util.PhoneNumberUtils;
import pl.bralelix.gxcontrol.widget.Validator;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerFindAT;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.FindPushHandler;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

public class ManagementPresenter
        extends
        SecuredPresenter<ManagementActivity>
        implements
        FindPushHandler,
        RegisterPushHandler,
        UnregisterPushHandler {

    /**
     * Length that separates the two key kinds in prepareKey: a MAC has 12 characters, so anything
     * longer (a 15-digit IMEI) is treated as a GSM device.
     */
    private static final int MAX_MAC_LENGTH = 12;

    private PushServerFindAT pushServerFindAT;
    private PushServerRegistrationAT pushServerRegisterAT;
    private PushServerUnregistrationAT pushServerUnregisterAT;
    /**
     * True while the server lookup started by setupCentralData for a stored central is pending;
     * that lookup only refreshes notification data and must not advance the pager or reset events.
     */
    private boolean initialNotificationCheck = false;
    /**
     * Set once notifications have been registered, unregistered or skipped, so the next
     * saveCentral call writes to the database instead of contacting the server again.
     */
    private boolean notificationsManaged = false;
    /**
     * Snapshot taken when a stored central is loaded: true only if both the notification service
     * and notifications were on. It stays false for a new central.
     */
    private boolean initialNotificationState = false;
    private String initialNotificationFilters = null;
    /**
     * IMEI or MAC joined with the code that last got an answer from the server; when the user's
     * input still matches it, centralDataVerified skips another lookup.
     */
    private String lastValidatedImeiOrMacAndCodeConcat;
    private DatabaseHelper databaseHelper;
    public boolean waitingForVerifyResponse;
    /**
     * Guards onTakeView so the view's data and widgets are set up only once per presenter, even
     * when the view is attached again.
     */
    private boolean isDataSetup = false;

    String qrcodeData = "";
    private String qrPassword = "";
    /**
     * True when the QR scan was started from the data page's button; the scan then keeps the user
     * field and skips reading the phone number.
     */
    private boolean modifyingCentralData;

    /**
     * Set as a side effect of prepareKey from the key length; it picks the error text and the
     * default module type when saving.
     */
    private boolean isEthm = false;

    @Override
    protected void onTakeView(ManagementActivity view) {
        super.onTakeView(view);

        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(view);
        }

        // Runs only on the first attach, so a view that is re-attached keeps whatever the user has
        // already entered.
        if (!isDataSetup) {
            getView().setupCentralData();
            getView().setupView();
            isDataSetup = true;
        }
    }

    /**
     * With an id, the stored central is loaded, the notification and credential defaults are
     * copied from it, and a server lookup starts to refresh its notification state; without an id,
     * a blank central is created.
     */
    void setupCentralData(Long centralId){
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(getView());
        }

        if (centralId != null) {
            getView().central = getCentralFromDb(centralId);
            // Notifications count as initially on only when both flags are set;
            // isNotificationUnregisterRequired compares against this value.
            initialNotificationState = getView().getCentral().isNotificationServiceEnabled() && getView().getCentral().areNotificationsOn();
            initialNotificationFilters = getView().getCentral().getNotificationsFilter();
            // defCode and defUser keep the stored credentials, so verifyCentralCode and
            // verifyCentralUser accept an empty field when editing.
            getView().defCode = getView().getCentral().getCode();
            getView().defUser = getView().getCentral().getUser();
            initialNotificationCheck = true;

            verifyDataOnServer();
        }
        else {
            getView().central = createInitialCentral();
        }
    }

    public void setupCentralDataFragment(CentralDataFragment fragment) {
        if (getView() != null) {
            fragment.setupView(getView().getCentral(), getView().defUser,
                    getView().defCode);
        }
    }

    public void setupModuleInputSelectionFragment(ModuleInputSelectionFragment fragment) {
        if (getView() != null) {
            fragment.setupView(getView().getCentral());
        }
    }

    /**
     * Stores the chosen module type's key in the central's version and moves the pager forward by
     * one page.
     */
    public void setCentralModule(Version.ModuleType centralType) {
        getView().getCentral().getVersion().setCentralType(centralType.getKey());
        getView().goToPage(getView().getPagerCurrentItem() + 1);
    }

    public void goToQrScan() {
        Intent qrScanIntent = QrCodeScannerActivity_
                .intent(getView()).get();

        getView().startActivityForResult(qrScanIntent, ManagementActivity.QRCODE_SCANNER);
    }

    /**
     * The clicked view's tag must hold an integer icon id as text; any other tag makes parseInt
     * throw.
     */
    public void iconClicked(View view) {
        getView().getCentral().setIcon(Integer.parseInt(view.getTag().toString()));

    }

    /**
     * True only when notifications were on at load and are now off; a central that was off at load
     * never needs an unregister.
     */
    private boolean isNotificationUnregisterRequired(){
        return initialNotificationState && (initialNotificationState != getView().central.areNotificationsOn());
    }

    /**
     * True whenever notifications were off at load; otherwise true only if the filter string
     * differs from the one loaded. Example: loaded on with filter "110", now "111" gives true. The
     * short-circuit on the initial state keeps a new central, whose initial filter is null, from
     * reaching equals.
     */
    private boolean isNotificationRegisterRequired(){
        return  (!initialNotificationState && getView().central.getNotificationsFilter() != null) ||
                (!initialNotificationState) ||
                (!initialNotificationFilters.equals(getView().central.getNotificationsFilter()));
    }

    /**
     * Names of every other stored central, used by verifyCentralName to reject duplicates.
     */
    private ArrayList<String> getTakenNames() {
        ArrayList<String> names = new ArrayList<>();

        for (Central c : getOtherCentrals()) {
            names.add(c.getName());
        }

        return names;
    }

    /**
     * IMEIs or MACs of every other stored central, used to reject a device that has already been
     * added.
     */
    private ArrayList<String> getTakenImeisOrMacs() {
        ArrayList<String> imeisOrMacs = new ArrayList<>();

        for (Central c : getOtherCentrals()) {
            imeisOrMacs.add(c.getImeiOrMac());
        }

        return imeisOrMacs;
    }

    /**
     * @return list of centrals without current central edited
     * (for new central whole list is returned)
     */
    private List<Central> getOtherCentrals() {
        // A central with an id is left out of the query, so while editing, its own name and key do
        // not count as taken.
        try {
            if (getView().getCentral() != null &&
                    getView().getCentral().getId() != null) {
                return databaseHelper.getCentralsDao().queryBuilder().where()
                        .ne("id", getView().getCentral().getId())
                        .query();
            } else {
                return databaseHelper.getCentralsDao().queryForAll();
            }
        } catch (Exception ex) {
            // A database failure gives an empty list, so the uniqueness checks in the validators
            // then pass.
            Debug.e(ex, "Loading centrals from DB exception.");
            return new ArrayList<>();
        }
    }

    /**
     * Keeps the password for processQrData, then decides whether the phone number can be read
     * before the QR data is decoded.
     */
    public void onQrCodePasswordObtained(String password) {
        qrPassword = password;

            requestPhoneStateReadPermission();

    }

    private void requestPhoneStateReadPermission() {
        TelephonyManager manager;
        boolean isSimStateKnown;
        String phoneNumber = "";
        manager = (TelephonyManager)getView().getSystemService(Context.TELEPHONY_SERVICE);
        isSimStateKnown =  manager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        // With no known SIM state, or when scanning from the data page's button, the number is not
        // needed and the QR data is processed with an empty phone number.
        if (!isSimStateKnown || modifyingCentralData) {
            processQrData("");
        }
        else {

            if (ContextCompat.checkSelfPermission(getView(),
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // In this branch the QR data is not processed yet; the view's waiting flag is set
                // and the runtime permission is requested with this presenter's request code.
                getView().qrPhonePermissionWaiting = true;
                ActivityCompat.requestPermissions(getView(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        ManagementActivity.PERMISSION_SEND_READ_PHONE_STATE);


            } else {
                if(getView() == null) {
                    phoneNumber = "";

                } else {
                    // Permission is already granted, so the device number is read and normalized
                    // before it goes into the central's user field.
                    phoneNumber = PhoneNumberUtils.verifedPhone(PhoneNumberUtils.getPhone(getView()));
                }
                processQrData(phoneNumber);


            }



        }
    }

    void processQrData(String phoneNumber)
    {
        // Decrypts the stored scan text with the password from the dialog; a null or empty result
        // counts as a failed scan.
        String decryptedCentralData
                = QrCodeDecryptor.decryptQRCode(qrcodeData, qrPassword);
        if (decryptedCentralData != null && !decryptedCentralData.isEmpty()) {
            // Every '=' becomes ':' so the decrypted key=value text can be parsed as JSON by Gson.
            String formattedDecryptedCentralData = decryptedCentralData.replaceAll("=", ":");
            Gson gson = new Gson();
            try {
                CentralData centralData = gson.fromJson(formattedDecryptedCentralData, CentralData.class);
                // A scan started from the data page keeps the user already entered; a fresh scan
                // puts the phone number in the user field, which may be empty.
                if (!modifyingCentralData) {
                    centralData.setUser(phoneNumber);
                }
                // Cleared here so the next scan again behaves as a fresh one.
                modifyingCentralData = false;

                // The scan is rejected if it has no IMEI or MAC, no id, or describes a device type
                // that is not supported.
                if (centralData.getImeiOrMac().isEmpty() || centralData.getId().isEmpty() || !centralData.isSupportedDevice()) {
                    getView().showQrCodeScanningFailedDialog();
                }
                else {
                    getView().showQrCodeData(centralData);
                }

            } catch (JsonSyntaxException e) {

                getView().showQrCodeScanningFailedDialog();
            }
        } else {

            getView().showQrCodeScanningFailedDialog();
        }
    }


    void qrCodeAction() {
        try {
            // Set before asking the view so that the scan this click starts keeps the current user
            // field.
            modifyingCentralData = true;
            getView().onQrCodeButtonClicked();
        } catch (ClassCastException e) {
            String errorMessage = "Expected current fragment to be a " + CentralDataFragment.class
                    + " instance to handle QR Code button click";
            Debug.e(errorMessage, e);
        }
    }

    /**
     * On the page at index count - 1 the entered data is validated, which may lead to a server
     * lookup. At index equal to the count, push filters are normalized and notifications are
     * registered, unregistered, or skipped before saving. On any other page the pager moves on.
     */
    void stepperNext() {
        if(getView() == null) {
            return;
        }
        if (getView().getPagerCurrentItem() == getView().getPagerItemCount() - 1) {
            validateCentralData();
        } else if (getView().getPagerCurrentItem() == getView().getPagerItemCount()) {
            verifyPushFilters();

            // Here registration is sent whenever notifications are on, even when the filter has
            // not changed.
            if (getView().getCentral().areNotificationsOn()) {
                registerNotifsOnServer();
            } else if (isNotificationUnregisterRequired()) {
                unregisterNotifsOnServer();
            } else {
                // Nothing to do on the server, so this is marked as done and saveCentral writes to
                // the database at once.
                notificationsManaged = true;
                saveCentral();
            }
        } else {
            goToNextPage();
        }
    }

    /**
     * The first call may only start a push request and return; the push callback then calls this
     * method again with notificationsManaged set, and that call stores the central and its
     * version.
     */
    private void saveCentral() {
        try {
            if(!notificationsManaged) {
                verifyPushFilters();

                // Unlike stepperNext, this path registers only when isNotificationRegisterRequired
                // says the server state would change.
                if (getView().getCentral().areNotificationsOn() && (isNotificationRegisterRequired())) {
                    registerNotifsOnServer();
                    return;
                } else if (isNotificationUnregisterRequired()) {
                    unregisterNotifsOnServer();
                    return;
                }
            }

            // A new central is created first and numbered after those already stored; with 3
            // stored, it gets number 4. The update after it then runs for both new and existing
            // centrals.
            if (getView().getCentral().getId() == null) {
                getView().getCentral().setNumber(databaseHelper.getCentralsDao().getCentralsCount() + 1L);
                databaseHelper.getCentralsDao().create(getView().getCentral());
            }
            databaseHelper.getCentralsDao().update(getView().getCentral());
            // If the central has no version, one is built with the module type taken from isEthm,
            // which the last prepareKey call set.
            if (getView().getCentral().getVersion() == null) {
                Version version = new Version(0, 0, null, isEthm ? Version.ModuleType.ETHM_A.getKey() : Version.ModuleType.GSM_X.getKey());
                getView().getCentral().setVersion(version);
            }
            databaseHelper.getVersionDao().createVersion(getView().getCentral().getVersion(), getView().getCentral());
            databaseHelper.getCentralsDao().updateCentralVersion(
                    getView().getCentral(),
                    getView().getCentral().getVersion()
            );

            // If notifications are on but the app's system notifications are blocked, a dialog
            // about notification access is shown before leaving; otherwise the activity closes.
            if(getView().getCentral().areNotificationsOn() && (!NotificationManagerCompat.from(getView()).areNotificationsEnabled())) {
                getView().showPushDialog(R.string.pn_access);
            } else {
                getView().finish();
            }
        } catch (Exception ex) {
            Debug.e(ex, "Cannot create or update central");
            // Any failure in storing the central leaves the screen open with a save error dialog.
            if (getView() != null) {
                getView().showErrorDialog(R.string.failed_save_device, R.string.error_title, null);
            }
        }
    }

    private Central createInitialCentral() {
        // Empty strings instead of nulls let wasCentralModificationStarted and the validators call
        // isEmpty at once. The empty lists and blank Version give later steps objects to fill, and
        // the notification service starts enabled.
        Central centralTmp = new Central(null, 0L, "", "", "", "", 0);
        centralTmp.setNotificationList(new ArrayList<>());
        centralTmp.setCrcList(new ArrayList<>());
        centralTmp.setVersion(new Version());
        centralTmp.setNotificationServiceEnabled(true);
        initialNotificationCheck = false;
        return centralTmp;
    }

    /**
     * With no filter, notifications are turned off. When the first character is '0', the second
     * and third are zeroed; for example "0110" becomes "0000". The string must have at least three
     * characters here.
     */
    private void verifyPushFilters() {
        if (getView().getCentral().getNotificationsFilter() == null) {
            getView().getCentral().setNotificationsOn(false);
        } else if (getView().getCentral().getNotificationsFilter().charAt(0) == '0') {
            String filters = getView().getCentral().getNotificationsFilter().substring(0, 1) + "00"
                    + getView().getCentral().getNotificationsFilter().substring(3);
            getView().getCentral().setNotificationsFilter(filters);
        }
    }

    private void verifyDataOnServer() {
        if (getView() != null) {
            getView().showWaitingDialog();
            // This flag lets PushFindUnexpectedFail act only while a lookup is pending, so a late
            // or repeated failure is ignored.
            waitingForVerifyResponse = true;
            try {
                // The lookup object is built with the key, the code, this presenter as the result
                // handler, and the GX central type; its result comes back through the Push Find
                // callbacks.
                pushServerFindAT = new PushServerFindAT(getView(), prepareKey(),
                        getView().getCentral().getCode(), this, PushConfig.CentralType.GX.toString());
            } catch (Exception ex) {
                // A failure while building the request is handled like a failed server response,
                // showing the error dialog.
                PushFindUnexpectedFail();
            }
        }
    }

    private void registerNotifsOnServer() {
        if (getView() != null) {
            getView().showWaitingDialog();

            try {
                pushServerRegisterAT = new PushServerRegistrationAT(getView(), prepareKey(), getView().getCentral().getCode(), this, getView().getCentral().getNotificationsFilter(), PushConfig.CentralType.GX.toString());
            } catch (Exception ex) {
                // A failure while building the request goes to the same handler as a failed server
                // call, so the central is still saved afterwards, marked as not synchronized.
                PushRegisterUnexpectedFail(ex.getMessage());
            }
        }
    }

    private void unregisterNotifsOnServer() {
        if (getView() != null) {
            getView().showWaitingDialog();
            try {
                pushServerUnregisterAT = new PushServerUnregistrationAT(getView(), prepareKey(), getView().getCentral().getCode(), this, PushConfig.CentralType.GX.toString());
            } catch (Exception ex) {
                // A failure while building the request is handled like a failed unregister: the
                // central is marked not synchronized and saved anyway.
                PushUnregisterFail(ex.getMessage());
            }
        }
    }

    /**
     * Builds the server key from the IMEI or MAC: a 15-digit IMEI gets "1" appended (16
     * characters, isEthm false), a 12-character MAC gets "0000" appended (16 characters, isEthm
     * true).
     */
    private String prepareKey() {
        String key = getView().getCentral().getImeiOrMac();

        if (key.length()> MAX_MAC_LENGTH) {
            key = key + "1";
            isEthm = false;
        } else {
            key = key + "0000";
            isEthm = true;
        }

        return key;
    }

    /**
     * The lookup is skipped when the same IMEI or MAC and code have already had a server answer;
     * the comparison ignores case.
     */
    private void centralDataVerified() {
        if((getView().getCentral().getImeiOrMac() + getView().getCentral().getCode()).equalsIgnoreCase(lastValidatedImeiOrMacAndCodeConcat)) {
            goToNextPage();
        }
        else {
            verifyDataOnServer();
        }
    }

    /**
     * Drops the references to the push requests held here; it does not stop them, and their
     * callbacks still reach this presenter.
     */
    void cancelPushAT() {
        if (pushServerFindAT != null) {
            pushServerFindAT = null;
        }

        if (pushServerRegisterAT != null) {
            pushServerRegisterAT = null;
        }

        if (pushServerUnregisterAT != null) {
            pushServerUnregisterAT = null;
        }
    }

    /**
     * Removes the stored events of an existing central; PushFindSuccess calls it after the user's
     * credentials are verified, so that events tied to old credentials do not stay attached.
     */
    private void resetEvents() {
        try {
            if(getView().getCentral().getId() != null) {
                databaseHelper.getEventsDao().removeAllEventsForCentral(getView().getCentral());
            }
        } catch (Exception ex) {
            Debug.e(ex, "Loading central data from DB exception.");
        }
    }

    /**
     * Returns null on a database error, after logging it.
     */
    private Central getCentralFromDb(long id) {
        try {
            return databaseHelper.getCentralsDao().queryForId(id);
        } catch (Exception ex) {
            Debug.e(ex, "Loading central data from DB exception.");
            return null;
        }
    }

    /**
     * True as soon as any text field holds input; going back then asks before discarding.
     */
    boolean wasCentralModificationStarted() {
        return getView() != null &&
                (!getView().getCentral().getName().isEmpty()
                        || !getView().getCentral().getImeiOrMac().isEmpty()
                        || !getView().getCentral().getCode().isEmpty()
                        || !getView().getCentral().getUser().isEmpty());
    }

    /**
     * Compares the edited central with the stored one field by field; the notification filter
     * counts as changed only when both filters are non-null. The central must already have an id.
     */
    boolean wasCentralModified() {
        Central central = getView().central;
        Central storedCentral = getCentralFromDb(central.getId());

        return !central.getName().equals(storedCentral.getName()) ||
                !central.getImeiOrMac().equals(storedCentral.getImeiOrMac()) ||
                !central.getCode().equals(storedCentral.getCode()) ||
                !central.getUser().equals(storedCentral.getUser()) ||
                central.getIcon() != storedCentral.getIcon() ||
                central.areNotificationsOn() != storedCentral.areNotificationsOn() ||
                central.getNotificationsFilter() != null &&
                        storedCentral.getNotificationsFilter() != null &&
                        !central.getNotificationsFilter().equals(storedCentral.getNotificationsFilter());
    }


    void validateCentralData() {
        if (getView() != null) {
            // Assumes the fragment at the data position is a CentralDataFragment; its validate is
            // expected to call back into validate below.
            CentralDataFragment fragment = (CentralDataFragment) getView().getFragmentAtPosition(getView().getDataPosition());
            fragment.validate();
        }
    }

    void goToPrevPage() {
        try {
            // Staying on page 0 means the first page has no previous page; exceptions from a view
            // that is going away are only logged.
            if (getView() != null && getView().getPagerCurrentItem() > 0) {
                getView().goToPage(getView().getPagerCurrentItem() - 1);
            }
        }
        catch(Exception ex) {
            Debug.d("Empty view exception");
        }
    }

    /**
     * The modify activity saves at once instead of paging. Otherwise the pager moves on while the
     * current index is below the page count, and beyond that the central is saved.
     */
    private void goToNextPage() {
        if (getView() != null &&
                getView() instanceof ModifyCentralActivity) {
            saveCentral();
        } else if (getView() != null &&
                getView().getPagerCurrentItem() < getView().getPagerItemCount()) {
            getView().goToPage(getView().getPagerCurrentItem() + 1);
        } else {
            saveCentral();
        }
    }

    /**
     * All four checks run so that every field shows its own error state; only then is the server
     * lookup started, through centralDataVerified.
     */
    public void validate(String name, String imeiOrMac, String code, String user, boolean isEthmSelected) {
        boolean isNameValid = verifyCentralName(name);
        boolean isImeiOrMacValid = isEthmSelected ? verifyCentralMac(imeiOrMac) : verifyCentralImei(imeiOrMac);
        boolean isCodeValid = verifyCentralCode(code);
        boolean isUserValid = verifyCentralUser(user, isEthmSelected);

        // Only the first invalid field gets focus
        if (!isNameValid) {
            getView().focusNameField();
        } else if (!isImeiOrMacValid) {
            getView().focusImeiOrMacField();
        } else if (!isCodeValid) {
            getView().focusCodeField();
        } else if (!isUserValid) {
            getView().focusUserField();
        } else {
            centralDataVerified();
        }
    }

    /**
     * Without a view, the name is accepted. Otherwise it must be non-empty, at most 24 characters,
     * and not the name of another stored central.
     */
    public boolean verifyCentralName(String name) {
        if (getView() == null) {
            return true;
        } else {
            Validator validator = new Validator(name);

            Integer errorId = validator
                    .notEmpty()
                    .length(null, 24)
                    .notIn(getTakenNames(), R.string.error_taken_name_device).getErrorStringId();

            if (errorId != null) {
                getView().onNameValidationFailed(errorId);
                return false;
            } else {
                getView().onNameValidationSuccess();
                return true;
            }
        }
    }

    /**
     * An IMEI must be exactly 15 characters and must not belong to another stored central.
     */
    public boolean verifyCentralImei(String imei) {
        if (getView() == null) {
            return true;
        } else {
            Validator validator = new Validator(imei);

            Integer errorId = validator
                    .notEmpty()
                    .length(15, 15)
                    .notIn(getTakenImeisOrMacs(), R.string.error_taken_device).getErrorStringId();

            if (errorId != null) {
                getView().onImeiOrMacValidationFailed(errorId);
                return false;
            } else {
                getView().onImeiOrMacValidationSuccess();
                return true;
            }
        }
    }

    /**
     * A MAC must be exactly 12 characters and must not belong to another stored central.
     */
    public boolean verifyCentralMac(String mac) {
        if (getView() == null) {
            return true;
        } else {
            Validator validator = new Validator(mac);

            Integer errorId = validator
                    .notEmpty()
                    .length(12, 12)
                    .notIn(getTakenImeisOrMacs(), R.string.error_taken_device).getErrorStringId();

            if (errorId != null) {
                getView().onImeiOrMacValidationFailed(errorId);
                return false;
            } else {
                getView().onImeiOrMacValidationSuccess();
                return true;
            }
        }
    }

    public boolean verifyCentralCode(String code) {
        if (getView() == null) {
            return true;
        } else if (code.isEmpty() && !getView().defCode.isEmpty()) {
            return true;
        } else {
            Validator validator = new Validator(code);

            Integer errorId = validator
                    .notEmpty()
                    .length(23, 23).getErrorStringId();

            if (errorId != null) {
                getView().onCodeValidationFailed(errorId);
                return false;
            } else {
                getView().onCodeValidationSuccess();
                return true;
            }
        }
    }

    public boolean verifyCentralUser(String user, boolean isEthmSelected) {
        // A GSM user needs at least 9 characters with no upper limit; an ETHM user needs 4 to 8
        // characters.
        int minLengthUserId = 9;

        if (isEthmSelected) {
            minLengthUserId = 4;
        }

        if (getView() == null) {
            return true;
        } else if (user.isEmpty() && !getView().defUser.isEmpty()) {
            return true;
        } else {
            Validator validator = new Validator(user);

            Integer errorId = validator
                    .notEmpty()
                    .length(minLengthUserId, isEthmSelected ? 8 : null).getErrorStringId();

            if (errorId != null) {
                getView().onUserValidationFailed(errorId);
                return false;
            } else {
                getView().onUserValidationSuccess();
                return true;
            }
        }
    }

    /**
     * Stores the server's notification service flag, refreshes the notifications page and records
     * these credentials as verified. Only a lookup started by the user clears the central's events
     * and moves on; the initial lookup for a stored central stops here.
     */
    @Override
    public void PushFindSuccess(boolean filterOn, String messageFromServer) {
        waitingForVerifyResponse = false;

        if (getView() != null) {
            getView().getCentral().setNotificationServiceEnabled(filterOn);
            NotificationsFragment notificationsFragment =
                    (NotificationsFragment) getView().getFragmentAtPosition(getView().getNotificationPosition());
            notificationsFragment.setupNotifications();
            lastValidatedImeiOrMacAndCodeConcat = getView().getCentral().getImeiOrMac() + getView().getCentral().getCode();
            getView().closeWaitingDialog();
        }
        if (!initialNotificationCheck) {
            resetEvents();
            goToNextPage();
        }
        initialNotificationCheck = false;
    }

    /**
     * Rejected credentials show an error whose text depends on isEthm; closing it neither saves
     * nor moves on, so the user can correct the data.
     */
    @Override
    public void PushFindFail() {
        Debug.i("Central Not Found");
        if (getView() != null) {
            getView().closeWaitingDialog();
            getView().showErrorDialog(isEthm ? R.string.error_auth_mac_device: R.string.error_auth_device, R.string.error_data, getOnDismissListener(false, false));
        }
        initialNotificationCheck = false;
    }

    /**
     * A wrong central type reported during registration is handled just like one reported during
     * the lookup.
     */
    @Override
    public void PushRegisterWrongCentralType(String serverMessage) {
        PushFindWrongCentralType(serverMessage);
    }

    @Override
    public void PushFindWrongCentralType(String messageFromServer) {
        waitingForVerifyResponse = false;
        Debug.i("Wrong central type.");
        if (getView() != null) {
            getView().closeWaitingDialog();
            getView().showWrongCentralDialog(messageFromServer);
        }
    }

    /**
     * Records the credentials as checked so the next attempt does not ask the server again. On a
     * user-started lookup, closing the dialog moves on; after the initial lookup it does not.
     */
    @Override
    public void PushFindUnexpectedFail() {
        if(waitingForVerifyResponse) {
            Debug.i("Unexpected find failure.");
            if (getView() != null) {
                lastValidatedImeiOrMacAndCodeConcat = getView().getCentral().getImeiOrMac() + getView().getCentral().getCode();
                getView().closeWaitingDialog();
                getView().showErrorDialog(R.string.failed_check_device, R.string.error_title, getOnDismissListener(false, !initialNotificationCheck));
            }
            initialNotificationCheck = false;
            waitingForVerifyResponse = false;
        }
    }

    /**
     * The central is marked as not synchronized, and closing the error dialog saves it anyway;
     * notificationsManaged keeps that save from trying to register again.
     */
    @Override
    public void PushRegisterUnexpectedFail(String messageFromServer) {
        Debug.i("Unexpected register failure.");
        if (getView() != null) {
            getView().getCentral().setSynchronizedWithNotificationsServer(false);
            getView().closeWaitingDialog();
            getView().showErrorDialog(R.string.failed_register, R.string.error_title, getOnDismissListener(true, false));
        }
        notificationsManaged = true;
    }

    @Override
    public void PushRegisterSuccess(String messageFromServer) {
        Debug.i("Register successful.");
        if (getView() != null) {
            getView().getCentral().setSynchronizedWithNotificationsServer(true);
            getView().closeWaitingDialog();
        }
        notificationsManaged = true;
        saveCentral();
    }

    /**
     * The server answered that push is disabled, so the central is stored with the notification
     * service turned off but counted as synchronized.
     */
    @Override
    public void PushRegisterDisabled(String messageFromServer) {
        Debug.i("Push disabled.");
        if (getView() != null) {
            getView().getCentral().setNotificationServiceEnabled(false);
            getView().getCentral().setSynchronizedWithNotificationsServer(true);
            getView().closeWaitingDialog();
        }
        notificationsManaged = true;
        saveCentral();
    }

    /**
     * notificationsManaged is not set here, so a later save will try to register again once the
     * user corrects the data.
     */
    @Override
    public void PushRegisterFail(String messageFromServer) {
        Debug.i("Wrong Push data.");
        if (getView() != null) {
            getView().closeWaitingDialog();
            getView().showErrorDialog(isEthm ? R.string.error_auth_mac_device: R.string.error_auth_device, R.string.error_data, getOnDismissListener(false, false));
        }
    }

    @Override
    public void PushUnregisterSuccess(String messageFromServer) {
        Debug.i("Unregister successful.");
        if (getView() != null) {
            getView().getCentral().setSynchronizedWithNotificationsServer(true);
            getView().closeWaitingDialog();
        }
        notificationsManaged = true;
        saveCentral();
    }

    /**
     * A failed unregister is not blocking: the central is marked as not synchronized and saved at
     * once.
     */
    @Override
    public void PushUnregisterFail(String messageFromServer) {
        Debug.i("Unregister failed");
        if (getView() != null) {
            getView().getCentral().setSynchronizedWithNotificationsServer(false);
            getView().closeWaitingDialog();
        }
        notificationsManaged = true;
        saveCentral();
    }

    /**
     * Builds the dismiss action for error dialogs: saveOnDismiss saves the central,
     * goToNextOnDismiss moves the pager on, and saving wins when both are set.
     */
    private DialogInterface.OnDismissListener getOnDismissListener(final boolean saveOnDismiss, final boolean goToNextOnDismiss) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getView() != null) {
                    getView().closeErrorDialog();
                    if (saveOnDismiss) {
                        saveCentral();
                    } else if (goToNextOnDismiss) {
                        goToNextPage();
                    }
                }
            }
        };
    }

    /**
     * Opens the system notification settings for this app; the package name and uid extras tell
     * the settings screen which app to show.
     */
    void goToPushSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        intent.putExtra("app_package", getView().getPackageName());
        intent.putExtra("app_uid", getView().getApplicationInfo().uid);

        getView().startActivity(intent);
    }
}
