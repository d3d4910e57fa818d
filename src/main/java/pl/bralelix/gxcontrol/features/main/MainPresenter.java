/*
 * Presenter for MainActivity that loads the centrals through CentralsDao, shows them in the view,
 * and drives navigation and central connections. When a view is taken, it either finishes the
 * activity (exitApp) or does the full setup: registers on EventBus and the notification receiver,
 * refreshes the list, replays a sticky ServerMessage and runs the one-time initial navigation.
 * onDropView undoes those registrations. A connection request shows a waiting dialog and polls
 * every 10 ms until a ServerConnectionMessage sets serviceConnected, then asks the service to
 * connect. The outcome arrives as a ServerMessage, which ends the attempt and shows an error or
 * opens the central. centralList is replaced on each refreshCentrals and shared by navigation,
 * lookups and database updates.
 */
package pl.bralelix.gxcontrol.features.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import io.noties.debug.Debug;

import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.BuildConfig;
import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.dao.CentralsDao;
import pl.bralelix.gxcontrol.database.dao.VersionDao;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.SecuredPresenter;
import pl.bralelix.gxcontrol.features.central.CentralActivity_;
import pl.bralelix.gxcontrol.features.main.communication.ServerMessage;
import pl.bralelix.gxcontrol.features.main.service.message.ServerConnectionMessage;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity_;
import pl.bralelix.gxcontrol.features.managment.ModifyCentralActivity_;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.features.managment.qr.QrExportDialog;
import pl.bralelix.gxcontrol.features.managment.qr.QrExportDialog_;
import pl.bralelix.gxcontrol.features.settings.mainSettings.SettingsActivity_;
import pl.bralelix.gxcontrol.features.systemNotification.SystemNotificationsActivity_;

public class MainPresenter extends SecuredPresenter<MainActivity> implements SynchronizationFragment.SynchronizationFinishedCallback {

    /**
     * Tag of the headless synchronization fragment that synchronizeNotifications adds.
     */
    private static final String SYNC_TAG = "SYNC_FRAGMENT";

    /**
     * Last result of getCentralsFromDb; null before the first refresh or after a failed query.
     */
    private List<Central> centralList;
    private CentralsDao centralsDao;

    private boolean doubleBackToExitPressedOnce = false;    // used for the double-clicking back button mechanism

    public boolean initialNavigationRequired;

    /**
     * Becomes true on the first ServerConnectionMessage and is never set back to false here;
     * waitTilServiceReady polls it.
     */
    private boolean serviceConnected = false;
    /**
     * Bound to the looper of the thread that creates the presenter; runs the 10 ms polling and the
     * delayed connection requests.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onTakeView(final MainActivity view) {
        super.onTakeView(view);

        // exit application if requested
        if (getView().exitApp) {
            // With exitApp set, the activity finishes at once and none of the setup below happens.
            getView().finish();

        } else {
            // Returns the cached DAO when one exists, otherwise opens it; the result can be null
            // on a database error.
            centralsDao = getCentralsDao(getView());

            registerEventBus();

            // register notification receiver
            getView().registerNotifReceiver();

            // The list must be loaded before the sticky message and initial navigation, because
            // both look up centrals in it.
            refreshCentrals();

            // handle a pending server message
            ServerMessage serverMessage = EventBus.getDefault().getStickyEvent(ServerMessage.class);
            if (serverMessage != null) {
                // A sticky message left from an earlier attempt is handled as if it had just been
                // posted; onServerEvent then removes it, so it is not handled twice.
                onServerEvent(serverMessage);
            }

            // initial navigation mechanism (to central/to add central/to system notifications)
            if (initialNavigationRequired) {
                initialNavigationRequired = false; // initial navigation runs only once
                onInitialNavigation();
            }
        }
    }

    @Override
    protected void onDropView() {
        // Unregistering first stops event callbacks from reaching a view that is being dropped.
        unregisterEventBus();

        // unregister notification receiver
        getView().unregisterNotifReceiver();

        super.onDropView();
    }

    protected void registerEventBus()
    {
        // The isRegistered guard makes repeated view takes harmless, since EventBus throws when
        // the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    protected void unregisterEventBus()
    {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onServerConnectionMessage(ServerConnectionMessage serverConnectionMessage){
        // indicate that service is ready to use
        serviceConnected = true;
    }

    @Subscribe
    public void onServerEvent(ServerMessage serverMessage) {
        // Without a view nothing is shown, but the message is still removed from the sticky store
        // below.
        if (getView() != null) {
            // Both switches run on the UI thread, because EventBus calls this method on the thread
            // that posted the event.
            getView().runOnUiThread(() -> {
                try {
                    // Outcomes that end a connection attempt stop the service connection and hide
                    // the waiting dialog; the second switch then shows the result.
                    switch (serverMessage.getMessageType()) {
                        case ServerMessage.MSG_CONNECTION_FAILED: // server response timeout
                        case ServerMessage.MSG_CENTRAL_OFFLINE: // central offline
                        case ServerMessage.MSG_AUTHORIZATION_FAILED: // authorization failed
                        case ServerMessage.MSG_CONNECTION_SUCCESSFUL: // authorization done
                        case ServerMessage.MSG_CENTRAL_CONNECTION_FAILED: { // error connecting to central
                            getView().serverCommunicationService.stopConnection();
                            getView().hideWaitingDialog();
                            break;
                        }
                        default:
                            break;
                    }

                    switch (serverMessage.getMessageType()) {
                        case ServerMessage.MSG_AUTHORIZATION_FAILED:
                            Debug.d("MSG_AUTHORIZATION_FAILED");

                            getView().showErrorDialog(R.string.error_auth_device);

                            break;
                        case ServerMessage.MSG_CENTRAL_BUSY:
                            Debug.d("MSG_CENTRAL_BUSY");

                            // A busy central keeps the connection and only changes the waiting text.
                            getView().updateWaitingDialog(R.string.waiting_busy_device);

                            break;
                        case ServerMessage.MSG_CENTRAL_OFFLINE:
                            Debug.d("MSG_CENTRAL_OFFLINE");

                            getView().showErrorDialog(R.string.error_offline_device);

                            break;
                        case ServerMessage.MSG_CONNECTION_SUCCESSFUL:
                            // When the app is password protected, the central is not opened from
                            // here.
                            if (!getIsAppPasswordProtected()) {
                                // getSelectedCentral matches the identifier in the message against
                                // centralList.
                                goToCentral(getSelectedCentral(serverMessage.getCentralImeiOrMac()), serverMessage.getHost());
                            }
                            break;
                        case ServerMessage.MSG_CENTRAL_CONNECTION_FAILED:
                            Debug.d("MSG_SERVER_CONNECTION_FAILED");

                            getView().showErrorDialog(getView().getString(R.string.error_central, getView().getString(R.string.gx_system_name)));

                            break;
                        case ServerMessage.MSG_CONNECTION_FAILED:
                            Debug.d("MSG_SERVER_CONNECTION_FAILED");

                            getView().showErrorDialog(R.string.error_server);
                            break;
                    }
                } catch (Exception e) {
                    Debug.e(e, "Failed to obtain message from server communication service or to infrom view (NPE).");
                }
            });
        }
        // Removing the sticky copy means the replay in onTakeView sees only messages posted since
        // the last one was handled.
        EventBus.getDefault().removeStickyEvent(serverMessage);
    }

    public void synchronizeNotifications()
    {
        // start notification synchronization fragment
        SynchronizationFragment syncFragment = new SynchronizationFragment();
        // The fragment reports back through synchronizationFinished, which reloads the list and
        // the state of the synchronize button.
        syncFragment.setCallback(this);

        if (getView() != null) {
            FragmentTransaction fragmentTransaction = getView().getSupportFragmentManager().beginTransaction();
            // Added without a container, so the fragment has no view of its own; it is found by
            // SYNC_TAG.
            fragmentTransaction.add(syncFragment, SYNC_TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Handles back button click action. User has to click the back button two times in short period of time to terminate the application.
     */
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }

        // A second press within 2000 ms finishes the activity. Otherwise the flag is set, a toast
        // asks for another press, and a delayed task clears the flag. Example: presses at 0 ms and
        // 1500 ms exit; presses at 0 ms and 2500 ms just show the toast twice.
        if (doubleBackToExitPressedOnce) {
            getView().finish();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(getView(), R.string.back_again, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    public List<Central> getCentralList()
    {
        return centralList;
    }

    public void closeApplication()
    {
        getView().finish();
    }

    public void goToSettings() {
        if (getView() != null) {
            // Each navigation method unbinds the service from the view before starting the next
            // activity.
            getView().unbindService();
            SettingsActivity_.intent(getView()).start();
        }
    }

    public void goToSystemNotifications() {
        if (getView() != null) {
            getView().unbindService();
            SystemNotificationsActivity_.intent(getView()).start();
        }
    }

    private void goToCentral(Central central, InetSocketAddress host) {
        if (getView() != null) {
            getView().unbindService();
            CentralActivity_.intent(getView()).centralId(central.getId()).address(host).start();
        }
    }

    public void goToCreateCentral() {
        if (getView() != null) {
            getView().unbindService();
            CreateCentralActivity_.intent(getView()).start();
        }
    }

    public void goToEditCentral(Central central) {
        if (getView() != null) {
            getView().unbindService();
            ModifyCentralActivity_.intent(getView()).centralId(central.getId()).start();
        }
    }

    public void startCentralConnection(final Central central) {
        if (getView() != null) {
            // The waiting dialog appears at once, even if the service is not yet connected.
            getView().showWaitingDialog();

            // Example: if the service connects 25 ms after this call, the poll sees it at about 30
            // ms, and the connection is requested about 10 ms after that.
            waitTilServiceReady(() -> {
                // button can be pressed before serviceConnection function was called.
                // some time is needed, to assign service instance to handler, delay has to overcome this period.
                handler.postDelayed(() -> obtainCentralConnection(central), 10);
            });
        }
    }

    private void obtainCentralConnection(Central central) {
        if (getView() != null) {
            try {
                // Any exception from the service is reported with the same central error dialog
                // used for MSG_CENTRAL_CONNECTION_FAILED.
                getView().serverCommunicationService.obtainCentralConnection(central);
            } catch (Exception e) {
                Debug.e(e, "Failed to start central connection.");
                getView().showErrorDialog(getView().getString(R.string.error_central, getView().getString(R.string.gx_system_name)));
            }
        }
    }

    private void waitTilServiceReady(final Runnable runAfterServiceReady){
        // Re-posts itself every 10 ms until serviceConnected is true; when the flag is already
        // true, the task runs at once on the calling thread.
        if(!serviceConnected){
            handler.postDelayed(() -> waitTilServiceReady(runAfterServiceReady),10);
        }else{
            runAfterServiceReady.run();
        }
    }

    public void startCentralConnection(String imeiOrMac) {
        // Every central whose identifier equals imeiOrMac is connected; imeiOrMac must not be
        // null, because equals is called on it.
        for (Central central : centralList) {
            if (imeiOrMac.equals(central.getImeiOrMac()))
                startCentralConnection(central);
        }
    }

    protected void onWaitingDialogCancel()
    {
        if (getView() != null) {
            // Cancelling the waiting dialog stops the pending attempt in the service.
            getView().serverCommunicationService.stopConnection();
        }
    }

    public void goToRateApp() {
        if (getView() != null) {
            final String appId = getView().getPackageName();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
            getView().startActivity(marketIntent);
        }
    }

    public void goToBralelixWebsite()
    {
        if (getView() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getView().getString(R.string.webstie_url)));
            getView().startActivity(intent);
        }
    }

    public void onQrCodePasswordObtained(String password) {
        if (getView() != null) {
            // Exports the central selected in the view's menu: its name, code and identifier go
            // into a CentralData object. That object is serialized with Gson and passed, together
            // with the password, to a QR export dialog.
            Central selectedCentral = getView().getCentralFromMenu();
            CentralData centralData = new CentralData(CentralData.Device.GX.getDevice(), selectedCentral.getName(), selectedCentral.getCode(), selectedCentral.getImeiOrMac(), "");
            String centralDataJson = new Gson().toJson(centralData);
            QrExportDialog qrExportDialog = QrExportDialog_.builder()
                    .titleRes(R.string.qr_central_export_title_device)
                    .messageRes(R.string.qr_central_export_text_device)
                    .centralJson(centralDataJson)
                    .password(password)
                    .build();
            // MainActivity_ posts the dialog display to the UI thread.
            getView().showQrCodeDialog(qrExportDialog);
        }
    }

    public void prepareAboutAppPopup() {
        try {
            // build date
            Date compileDate = new Date(BuildConfig.TIMESTAMP);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // construct message
            String message = "v" + getView().getPackageManager().getPackageInfo(getView().getPackageName(), 0).versionName + " " + format.format(compileDate);

            // show popup
            getView().showAboutDialog(message);
        } catch (Exception e) {
            // Any failure, such as missing package info, is only logged, and no popup is shown.
            Debug.e("Error during about popup preparation.", e);
        }
    }

    protected void onInitialNavigation() {
        // Runs only while the view's initialNavigation flag is set, and clears the flag first, so
        // later calls do nothing. The checks run in order: open system notifications if requested,
        // connect directly to a single central, otherwise connect to the one named by imeiOrMac if
        // startConnection is set. Example: two centrals, openSystemNotifications false and
        // startConnection true connects the central matching imeiOrMac.
        if (getView() != null
                && getView().initialNavigation) {
            // The list refreshCentrals loaded is used, the adapter's objects (a reorder saves them);
            // a null result from a failed query is treated like an empty list and leads to creating a central.
            getView().initialNavigation = false;

            // empty list means that there is no central added to app
            if (centralList != null && centralList.size() != 0) {
                // open notifications, the only central or the requested central
                if (getView().openSystemNotifications) {
                    goToSystemNotifications();
                } else if (centralList != null && centralList.size() == 1) {
                    startCentralConnection(centralList.get(0));
                } else if (getView().startConnection) {
                    startCentralConnection(getView().imeiOrMac);
                }
            } else {
                // With no central yet, the creation screen opens directly, without the
                // unbindService call that goToCreateCentral makes.
                CreateCentralActivity_.intent(getView()).start();
            }
        }
    }

    // prepares popup for QR code password entry
    public void prepareQRCodePasswordEntryPopup() {
        getView().showQrCodePasswordDialog();
    }

    // prepares popup for removing central from application
    public void prepareRemoveCentralPopup(Central central) {
        // The prompt is the title string, a space, and the central name in double quotes followed
        // by a question mark.
        String messageText = getView().getString(R.string.confirm_remove_title_device) + " \"" + central.getName() + "\"?";

        if (getView() != null) {
            getView().showRemoveCentralDialog(central, messageText);
        }
    }

    /**
     * Get centrals DAO object
     *
     * @param context Application context
     * @return Centrals DAO object
     */
    public CentralsDao getCentralsDao(MainActivity context) {
        // Returns the cached DAO without touching the database; otherwise fetches it from the
        // DatabaseHelper instance and returns null on any error. The result is not cached here;
        // onTakeView assigns it.
        if (centralsDao != null) {
            return centralsDao;
        }

        // open database
        DatabaseHelper dbhelper = null;

        try {
            dbhelper = DatabaseHelper.getInstance(context);

            // get centrals DAO
            return dbhelper.getCentralsDao();
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
            return null;
        }
    }

    /**
     * Get versions DAO object
     *
     * @param context Application context
     * @return Versions DAO object
     */
    public VersionDao getVersionDao(MainActivity context) {
        // open database
        DatabaseHelper dbhelper = null;

        try {
            // Looked up again on every call; nothing is cached.
            dbhelper = DatabaseHelper.getInstance(context);

            // get versions DAO
            return dbhelper.getVersionDao();
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
            return null;
        }
    }

    /**
     * Requests for ordered centrals from database.
     *
     * @return List of centrals
     */
    public List<Central> getCentralsFromDb() {
        try {
            // A null centralsDao throws inside the try block, so it also ends up returning null.
            return centralsDao.getOrderedList();
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
            return null;
        }
    }

    /**
     * Removes central from database
     *
     * @param central Central object
     */
    public void removeCentral(Central central) {
        try {
            // Deletes the central, then its version record, then reloads the list; an error at any
            // step logs and skips the remaining steps.
            centralsDao.delete(central);
            getVersionDao(getView()).delete(central.getVersion());
            refreshCentrals();
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
        }
    }

    /**
     * Updates all centrals.
     */
    public void updateCentralCollection() {
        try {
            // Writes back every central in centralList; the first failure ends the loop, so later
            // centrals are not written.
            for (Central central : centralList) {
                centralsDao.update(central);
            }
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
        }
    }

    public void refreshCentrals() {
        // The list is replaced even when the query fails, leaving it null; the view then receives
        // null, and setupSynchronizeButton receives false.
        centralList = getCentralsFromDb();

        if (getView() != null) {
            getView().showCentrals(centralList);
            getView().setupSynchronizeButton(isNotificationSynchronizationRequired());
        }
    }

    private Central getSelectedCentral(String centralIdentifier) {
        // Returns the first central whose identifier matches, or null when none does.
        for (Central central : centralList) {
            if (central.getImeiOrMac().equals(centralIdentifier)) {
                return central;
            }
        }

        return null;
    }

    private boolean isNotificationSynchronizationRequired()
    {
        // Returns true as soon as one central is not synchronized, and false for a null or empty
        // list. Example: three centrals with one unsynchronized gives true.
        if (centralList != null && centralList.size() != 0) {
            for (Central central : centralList) {
                if (!central.isSynchronizedWithNotificationsServer())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void synchronizationFinished() {
        // Reloads the centrals so the list and the synchronize button reflect the new
        // synchronization state.
        refreshCentrals();
    }
}
