/*
 * On creation, loads the centrals that need push-server synchronization from the database and, if
 * any exist, shows a progress dialog and registers them with the push server one after another.
 * Each central sits in centralsAwaitingSynchronization under its formatted identifier.
 * synchronizeNext starts a PushServerRegistrationAT for one remaining entry, and each
 * RegisterPushHandler callback removes that key and records it as synchronized, disabled or
 * failed. checkIfSynchronizationFinished then either starts the next central or, once the map is
 * empty, shows a summary of problem centrals and calls the finished callback.
 */
package pl.bralelix.gxcontrol.features.main;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.noties.debug.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.widget.ProgressDialogBuilder;
import pl.bralelix.gxcontrol.widget.WrongCentralTypeDialog;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;

public class SynchronizationFragment extends Fragment implements RegisterPushHandler {
    /**
     * Pending centrals keyed by formatted identifier; being a HashMap, the order in which they are
     * registered is unspecified.
     */
    private HashMap<String, Central> centralsAwaitingSynchronization;
    List<Central> centrals;
    /**
     * A value here can be null when a callback names a key that was not pending; the failed-name
     * list skips such entries.
     */
    final HashMap<String, Central> failedCentralKeys = new HashMap<>();
    final HashMap<String, Central> disabledCentralKeys = new HashMap<>();
    private AlertDialog synchronizationDialog;
    private AlertDialog wrongCentral;
    private PushServerRegistrationAT registrationAT;
    private SynchronizationFinishedCallback finishedCallback;
    /**
     * Summary text appended to when every central has been handled.
     */
    String message = "";
    /**
     * Identifiers longer than this are treated as IMEIs; exactly 12 characters or fewer count as a
     * MAC.
     */
    private static final int MAX_MAC_LENGTH = 12;

    public interface SynchronizationFinishedCallback {
        void synchronizationFinished();
    }

    /**
     * Optional; when null, completion produces no notification.
     */
    public void setCallback(SynchronizationFinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception here, including a database failure, is only logged, and no dialog or
            // registration starts.
            centrals = DatabaseHelper.getInstance(getActivity()).getCentralsDao().getCentralsForSynchronization();
            // With a null or empty list nothing is shown and the finished callback is never
            // called.
            if (centrals != null && centrals.size() != 0) {
                // Back-press cannot close this dialog; its only button drops the running
                // registration through cancelAT.
                synchronizationDialog = new ProgressDialogBuilder(getActivity())
                        .setTitle(R.string.waiting_title)
                        .setMessage(R.string.waiting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abort_connecting, (dialog, which) -> {
                            cancelAT();
                        }).create();
                synchronizationDialog.show();
                synchronizeNotifications();

            }
        } catch (Exception e) {
            Debug.e("Failed to load centrals for synchronization.", e);

        }
    }

    /**
     * Drops the reference to the running registration; its callback is still handled, but no
     * further central is registered.
     */
    public void cancelAT() {
        if (registrationAT != null) {
            registrationAT = null;
        }
    }

    public void synchronizeNotifications() {
        // Centrals whose formatted identifiers are equal collapse into one entry, keeping the last
        // one put.
        centralsAwaitingSynchronization = new HashMap<>();
        for (Central central : centrals) {
            // Example: a 15-digit IMEI becomes 16 characters with a trailing "1"; a 12-character
            // MAC like "0011AABBCCDD" becomes "0011AABBCCDD0000".
            String centralImeiOrMac = getFormattedImeiOrMac(central.getImeiOrMac());
            centralsAwaitingSynchronization.put(centralImeiOrMac, central);
        }
        synchronizeNext();
    }

    // IMEIs get a "1" suffix, MAC addresses are padded with "0000"
    private String getFormattedImeiOrMac(String imeiOrMac) {
        if (imeiOrMac.length() > MAX_MAC_LENGTH) {
            return imeiOrMac + "1";
        } else {
            return imeiOrMac + "0000";
        }
    }

    private void synchronizeNext() {
        // Needs a non-empty map, which holds here because both callers call it only while entries
        // remain.
        Central central = (Central) centralsAwaitingSynchronization.values().toArray()[0];

        // The formatted identifier given here is the key the callbacks must pass back so the
        // central can be found in the map.
        registrationAT = new PushServerRegistrationAT(getActivity(), getFormattedImeiOrMac(central.getImeiOrMac()), central.getCode(), this, central.getNotificationsFilter(), PushConfig.CentralType.GX.toString());
    }

    @Override
    public void PushRegisterSuccess(String mac) {
        try {
            // If mac is not pending, central is null and the resulting exception is caught and
            // logged, so processing still continues.
            Central central = centralsAwaitingSynchronization.get(mac);
            central.setSynchronizedWithNotificationsServer(true);
            DatabaseHelper.getInstance(getActivity()).getCentralsDao().update(central);
        } catch (Exception e) {
            Debug.e("Error during central update", e);
        }
        // Removal sits outside the try so a failed database update still lets synchronization move
        // on.
        centralsAwaitingSynchronization.remove(mac);
        checkIfSynchronizationFinished();
    }

    @Override
    public void PushRegisterDisabled(String mac) {
        // A disabled registration is counted as success, so the central is marked synchronized.
        disabledCentralKeys.put(mac, centralsAwaitingSynchronization.get(mac));
        // The central is recorded before delegating because PushRegisterSuccess removes the key
        // from the pending map.
        PushRegisterSuccess(mac);
    }

    @Override
    public void PushRegisterFail(String mac) {
        // Failed centrals are removed without updating their synchronized flag in the database.
        failedCentralKeys.put(mac, centralsAwaitingSynchronization.get(mac));
        centralsAwaitingSynchronization.remove(mac);
        checkIfSynchronizationFinished();
    }

    @Override
    public void PushRegisterUnexpectedFail(String deviceMac) {
        failedCentralKeys.put(deviceMac, centralsAwaitingSynchronization.get(deviceMac));
        centralsAwaitingSynchronization.remove(deviceMac);
        checkIfSynchronizationFinished();
    }

    @Override
    public void PushRegisterWrongCentralType(String deviceMac) {
        // Handled like a failure, then a separate wrong-type dialog is shown, possibly above the
        // summary dialog opened by the check.
        failedCentralKeys.put(deviceMac, centralsAwaitingSynchronization.get(deviceMac));
        centralsAwaitingSynchronization.remove(deviceMac);
        checkIfSynchronizationFinished();
        wrongCentral = new WrongCentralTypeDialog(getContext())
                .setCentralType("PERFECTA")
                .create();
        wrongCentral.show();
    }

    private void checkIfSynchronizationFinished() {
        // All callbacks are in, so the progress dialog is closed and the outcome reported.
        if (centralsAwaitingSynchronization.isEmpty()) {
            synchronizationDialog.dismiss();
            if (!disabledCentralKeys.isEmpty()) {
                message += getContext().getString(R.string.notifs_disabled_synchr) + "\n";
                StringBuilder disabledCentralList = new StringBuilder();
                for (Map.Entry<String, Central> disabledCentralKey : disabledCentralKeys.entrySet()) {
                    disabledCentralList.append(disabledCentralKey.getValue().getName()).append(", ");
                }
                // Drops the trailing ", ", e.g. "A, B, " becomes "A, B".
                message += disabledCentralList.substring(0, disabledCentralList.length() - 2) + "\n";
            }
            if (!failedCentralKeys.isEmpty()) {
                message += getContext().getString(R.string.failed_synchr_device) + "\n";
                StringBuilder failedCentralList = new StringBuilder();
                for (Map.Entry<String, Central> failedCentralKey : failedCentralKeys.entrySet()) {
                    Central central = failedCentralKey.getValue();
                    if (central != null) {
                        failedCentralList.append(central.getName()).append(", ");
                    }
                }
                // This section ends without a newline because it is always the last one appended.
                message += failedCentralList.substring(0, failedCentralList.length() - 2);
            }
            // Only a run with no disabled and no failed centrals finishes at once; otherwise the
            // callback waits for the summary dialog.
            if (failedCentralKeys.isEmpty() && disabledCentralKeys.isEmpty()) {
                if (finishedCallback != null) {
                    finishedCallback.synchronizationFinished();
                }
            } else {
                // Closing this dialog in any way triggers its dismiss listener and so the finished
                // callback.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.failed_synchr_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.close, null)
                        .setOnDismissListener(dialog -> {
                            if (finishedCallback != null) {
                                finishedCallback.synchronizationFinished();
                            }
                        })
                        .show();
            }
        } else if (registrationAT != null) {
            // Reached only while registrationAT is set; after cancelAT the remaining centrals stay
            // pending, so no summary or finished callback follows.
            synchronizeNext();
        }
    }
}
