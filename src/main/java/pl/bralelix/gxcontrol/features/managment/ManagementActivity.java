/*
 * Base for screens that set up a Central. It is tied to ManagementPresenter through
 * @RequiresPresenter and exposes the current Central through CentralDataProvider. It keeps the
 * Central, a pager adapter built in onCreate, code and user defaults, and four alert dialogs, each
 * show method storing its instance for the matching close method. Subclasses supply pager
 * navigation, field focus, validation callbacks and the views the presenter works with. In the QR
 * flow, onQrCodeButtonClicked asks the presenter to scan, a subclass passes the scanner result to
 * onQrCodeScanningResult, and that method stores the data on the presenter and opens the password
 * dialog.
 */
package pl.bralelix.gxcontrol.features.managment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.managment.adapter.CentralManagePagerAdapter;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodePasswordDialog_;
import pl.bralelix.gxcontrol.widget.ProgressDialogBuilder;
import pl.bralelix.gxcontrol.widget.WrongCentralTypeDialog;

@RequiresPresenter(ManagementPresenter.class)
public abstract class ManagementActivity
        extends SecuredActivity<ManagementPresenter> implements CentralDataProvider
{

    /**
     * Request codes: QRCODE_SCANNER is matched in onActivityResult, and QRCODE_PASSWORD is set as
     * the password dialog's target request code.
     */
    public static final int QRCODE_SCANNER = 1;
    public static final int QRCODE_PASSWORD = 2;
    public static final int PERMISSION_SEND_READ_PHONE_STATE = 125;

    protected Central central;
    protected CentralManagePagerAdapter pagerAdapter;

    public boolean areFiltersSetup;
    public boolean qrPhonePermissionWaiting, manualPhonePermissionWaiting;

    /**
     * The code and user defaults start as empty strings, while latestRequest and qrEncodedData
     * start as null; CreateCentralActivity_ saves and restores all four.
     */
    protected String defCode = "", defUser = "";
    protected Integer latestRequest = null;
    protected String qrEncodedData = null;

    /**
     * Each field holds the latest dialog of its kind; showing a new one replaces the reference, so
     * the matching close method reaches only the newest.
     */
    private AlertDialog waitingDialog;
    private AlertDialog errorDialog;
    private AlertDialog pushDialog;
    private AlertDialog wrongCentralDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Dropping the saved view hierarchy and fragment state makes the views and pager
            // fragments start fresh instead of being restored; the other entries stay in the
            // bundle.
            savedInstanceState.remove("android:viewHierarchyState");
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);

        // Built after super.onCreate so that the support fragment manager is ready; because saved
        // fragments were discarded, the pages come from this adapter.
        pagerAdapter = new CentralManagePagerAdapter(this, getSupportFragmentManager());
    }

    @CallSuper
    @Override
    protected void onDestroy()
    {
        // Dismissing the open dialogs before destruction keeps their windows from outliving the
        // activity.
        closeWaitingDialog();
        closeErrorDialog();
        closeWrongCentralDialog();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public Central getCentral()
    {
        return central;
    }

    public abstract int getPagerCurrentItem();

    public abstract Fragment getFragmentAtPosition(final int position);

    public abstract Fragment getCurrentFragment();

    public abstract int getNotificationPosition();

    public abstract int getDataPosition();

    public abstract void goToPage(final int page);

    public abstract int getPagerItemCount();

    public abstract void onCodeValidationSuccess();

    public abstract void onCodeValidationFailed(final Integer msgId);

    public abstract void onUserValidationSuccess();

    public abstract void onUserValidationFailed(final Integer msgId);

    public abstract void onImeiOrMacValidationSuccess();

    public abstract void onImeiOrMacValidationFailed(final Integer msgId);

    public abstract void onNameValidationSuccess();

    public abstract void onNameValidationFailed(final Integer msgId);

    public abstract void setupCentralData();

    public abstract void setupView();

    public abstract void focusCodeField();

    public abstract void focusUserField();

    public abstract void focusNameField();

    public abstract void focusImeiOrMacField();

    public abstract View getStepperNextView();

    public abstract View getBlockingView();

    public abstract View getSkipView();

    public void showWaitingDialog()
    {
        // The dialog is not cancelable, so it stays until closeWaitingDialog runs or the abort
        // button is pressed.
        waitingDialog = new ProgressDialogBuilder(this)
                .setTitle(R.string.waiting_title)
                .setMessage(R.string.waiting)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, (dialog, which) ->
                {
                    // stop waiting for the verify response and cancel the pending push request
                    this.getPresenter().waitingForVerifyResponse = false;
                    getPresenter().cancelPushAT();
                })
                .create();
        waitingDialog.show();
    }

    public void showErrorDialog(final int messageId, final int titleId, final DialogInterface.OnDismissListener dismissListener)
    {

        // The close button has no listener and only dismisses the dialog, and the dismissal then
        // runs dismissListener.
        errorDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.close, null)
                .setTitle(titleId)
                .setMessage(messageId)
                .setOnDismissListener(dismissListener)
                .show();
    }

    public void showPushDialog(final int message)
    {

        // Any dismissal finishes the activity, whichever button is pressed; the settings button
        // first asks the presenter to open the push settings.
        pushDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.navigation_settings, (dialog, which) -> getPresenter().goToPushSettings())
                .setNegativeButton(R.string.close, null)
                .setMessage(message)
                .setOnDismissListener(dialog ->
                {
                    closePushDialog();
                    finish();
                })
                .show();

    }

    public void showWrongCentralDialog(final String centralType)
    {
        wrongCentralDialog = new WrongCentralTypeDialog(this)
                .setCentralType(centralType)
                .create();

        wrongCentralDialog.show();
    }

    public void closeWaitingDialog()
    {
        // Null-safe and does nothing when the dialog was never shown or is already gone; the other
        // close methods use the same check.
        if (waitingDialog != null && waitingDialog.isShowing())
        {
            waitingDialog.dismiss();
        }
    }

    public void closeErrorDialog()
    {
        if (errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
    }

    public void closePushDialog()
    {
        if (pushDialog != null && pushDialog.isShowing())
        {
            pushDialog.dismiss();
        }
    }

    public void closeWrongCentralDialog()
    {
        if (wrongCentralDialog != null && wrongCentralDialog.isShowing())
        {
            wrongCentralDialog.dismiss();
        }
    }

    public void onQrCodeButtonClicked()
    {
        getPresenter().goToQrScan();
    }

    protected void onQrCodeScanningResult(final int resultCode, final String qrcodeData)
    {
        // RESULT_OK stores the raw string on the presenter, where it may be null, and then asks
        // for the export password. Code 1 shows the failure dialog, and every other code,
        // RESULT_CANCELED included, is ignored.
        if (resultCode == RESULT_OK)
        {
            getPresenter().qrcodeData = qrcodeData;
            showQrCodePasswordDialog();
        }
        else if (resultCode == 1)
        {
            // scanner reported a failure
            showQrCodeScanningFailedDialog();
        }
    }

    public void showQrCodePasswordDialog()
    {
        final DialogFragment passwordDialog = QrCodePasswordDialog_.builder()
                .titleRes(R.string.qr_export_protection)
                .build();
        // Sets no target fragment, only the request code QRCODE_PASSWORD, which the dialog can
        // read back with getTargetRequestCode.
        passwordDialog.setTargetFragment(null, QRCODE_PASSWORD);
        passwordDialog.show(getSupportFragmentManager(), "dialog");
    }

    public abstract void showQrCodeScanningFailedDialog();

    public abstract void showQrCodeData(final CentralData data);
}
