/*
 * Runs the SMS pairing of a GX central. It asks for the central's phone number in SmsDataDialog,
 * builds a PushServerActivationAT that reports back through the ActivationPushHandler callbacks,
 * and hands an SMS carrying the token to the messaging app. It then waits for an SmsDataMessage
 * over EventBus and passes the resulting CentralData to the hosting CreateCentralActivity. The
 * waitingForSmsResponse flag is shared by the subscriber, the abort button and the timeout, and
 * whichever comes first clears it so the others do nothing. The token callbacks and the timeout
 * close the open dialogs and show an error dialog, which also unregisters from EventBus.
 */
package pl.bralelix.gxcontrol.features.managment.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.noties.debug.Debug;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.features.managment.sms.dialog.SmsDataDialog;
import pl.bralelix.gxcontrol.features.managment.sms.message.SmsDataMessage;
import pl.bralelix.gxcontrol.widget.ProgressDialogBuilder;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerActivationAT;
import pl.bralelix.push_client_android.handler.ActivationPushHandler;

public class SmsDataFragment extends Fragment implements ActivationPushHandler {
	/**
	 * Request code given to SmsDataDialog; SmsDataFragment_ routes onActivityResult calls with 151
	 * to onSmsDataFinished, so the two values must stay equal.
	 */
	private final int SMSDATA_DIALOG = 151;
	private final int SMS_TIMEOUT = 240000; // 4 mins

	/**
	 * Host activity set in onAttach; onSmsDataMessage calls showQrCodeData on it, and the wait and
	 * error dialogs are built with it.
	 */
	private CreateCentralActivity context;
	// Dialogs
	private SmsDataDialog smsDataDialog;
	private androidx.appcompat.app.AlertDialog progressDialog;
	private AlertDialog failedDialog;

	/**
	 * Set in onTokenObtained and cleared by the first of reply, timeout or abort. The subscriber
	 * and the timer both test it first, so a reply after the timeout, or a timer after a reply,
	 * changes nothing; SmsDataFragment_ saves and restores it.
	 */
	protected boolean waitingForSmsResponse = false;
	// PushServerActivation
	private PushServerActivationAT pushServerActivationAT;
	/**
	 * Token put into the SMS with quotation marks stripped, kept so the reply's token can be
	 * compared with it.
	 */
	private String token;

	/**
	 * Number from SmsDataDialog, set in onSmsDataFinished before the SMS is addressed to it.
	 */
	private String devicePhone;
	/**
	 * Bound to the looper of the thread that creates the fragment; the timeout runnable runs
	 * there.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EventBus registration and the phone dialog start as soon as the fragment is created,
		// before any view exists.
		startSmsAuthorization();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		try {
			this.context = (CreateCentralActivity) context;
		} catch (ClassCastException e) {
			Debug.d("Context in not CreateCentralActivity object");
			showFailedDialog(R.string.error_autodiscovery_title, R.string.error_autodiscovery_msg);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// The wait for the reply ends with the fragment; its timer would run on a detached one.
		handler.removeCallbacksAndMessages(null);
	}

	// EventBus; replies come on the push service's thread, the dialogs need the main one
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSmsDataMessage(SmsDataMessage smsDataMessage) {
		// Drops replies that come with no request pending, such as after the timeout fired or the
		// wait was aborted.
		if (!waitingForSmsResponse) {
			return;
		}
		// Cleared before the message is checked, so a second reply for the same request is ignored
		// even when this one is rejected.
		waitingForSmsResponse = false;
		// The token must equal the one sent in the SMS, else the reply belongs to another request.
		if (smsDataMessage.getImeiOrMac() == null || smsDataMessage.getId() == null || smsDataMessage.getPhoneNumber() == null || smsDataMessage.getToken() == null || !smsDataMessage.getToken().equals(token)) {
			dismissWaitDialog();
			showFailedDialog(R.string.error_autodiscovery_title, R.string.error_autodiscovery_msg);
		} else {
			Debug.i("Obtained sms data: " + smsDataMessage.getImeiOrMac());
			// Builds a GX CentralData with an empty string as its second argument, taking id, IMEI
			// or MAC and phone number from the reply.
			CentralData centralData = new CentralData(CentralData.Device.GX.getDevice(), "", smsDataMessage.getId(), smsDataMessage.getImeiOrMac(), smsDataMessage.getPhoneNumber());
			dismissWaitDialog();
			context.showQrCodeData(centralData);
		}
	}

	// SmsData dialog
	public void startSmsAuthorization() {
		// The guard keeps repeated calls from registering twice, which EventBus refuses with an
		// exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		showSmsDataDialog();
	}

	private void showSmsDataDialog() {
		smsDataDialog = new SmsDataDialog();
		// Target fragment and request code let the dialog deliver its result through this
		// fragment's onActivityResult.
		smsDataDialog.setTargetFragment(SmsDataFragment.this, SMSDATA_DIALOG);
		smsDataDialog.show(getFragmentManager(), "dialog");
	}

	private void showSmsWaitDialog() {
		// This fragment is passed as the task's ActivationPushHandler, so onTokenObtained,
		// onTokenFailed and notSupported are where its outcome arrives.
		pushServerActivationAT = new PushServerActivationAT(getContext(), "000000000000000", "0000000000000000", this, PushConfig.CentralType.GX.toString());
		progressDialog = new ProgressDialogBuilder(context).setMessage(R.string.downloading).setCancelable(false)
		                                                   .setPositiveButton(R.string.abort_connecting, (dialog, which) -> {
			                                                                   // Abort clears the flag and drops the task
			                                                                   // reference, so a pending timer finds the flag false
			                                                                   // and returns.
			                                                                   waitingForSmsResponse = false;
			                                                                   if (pushServerActivationAT != null) {
				                                                                   pushServerActivationAT = null;
			                                                                   }
		                                                                   })
		                                                   .create();
		progressDialog.show();
	}

	/**
	 * Besides the dialog, this ends the EventBus subscription, so no further SmsDataMessage
	 * reaches the subscriber until startSmsAuthorization registers again.
	 */
	private void showFailedDialog(int title, int message) {
		failedDialog =
		        new AlertDialog.Builder(context).setTitle(getString(title)).setMessage(getString(message)).setCancelable(true).setPositiveButton(R.string.ok, null)
		                                        .show();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	// Dismissing dialogs
	private void dismissSmsDataDialog() {
		// Dismissing can throw once the dialog's host is gone; the exception is logged and
		// swallowed so the cleanup sequences in the callers go on.
		try {
			if (smsDataDialog != null) {
				smsDataDialog.dismiss();
			}
		} catch (Exception e) {
			Debug.e("View is already ditached");
		}
	}

	private void dismissWaitDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			Debug.e("View is already ditached");
		}
	}

	private void dismissFailedDialog() {
		try {
			if (failedDialog != null && failedDialog.isShowing()) {
				failedDialog.dismiss();
			}
		} catch (Exception e) {
			Debug.e("View is already ditached");
		}
	}

	private void sendSmsToModule(String tokenCode) {
		// Example: a token "abc" with quotes gives the body gx_control_verify=abc= and stores abc
		// as token.
		String smsTxt = "gx_control_verify=" + tokenCode.replaceAll("\"", "") + "=";
		token = tokenCode.replaceAll("\"", ""); // remove quotation marks
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("sms_body", smsTxt);
		// The sms: URI addresses the message to the entered number; ACTION_SENDTO only opens a
		// composer, so the user still sends it.
		smsIntent.setData(Uri.parse("sms:" + devicePhone));
		// With no app able to handle the intent, nothing is sent and only a log line records it;
		// onTokenObtained still starts the timer and sets the flag.
		if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(smsIntent);
		} else {
			Debug.e("Can't resolve app for ACTION_SENDTO Intent");
		}
	}

	// Set timer for sms response
	public void timerForSmsResponse(long delayMillis) {
		// Each call posts a new runnable, and all of them are cleared in onDestroy. If the flag is
		// still set when the delay passes, the wait ends with every dialog closed and the error
		// shown; with SMS_TIMEOUT that is 240000 ms after the token arrived.
		handler.postDelayed(() -> {
			if (!waitingForSmsResponse) {
				return;
			}
			waitingForSmsResponse = false;
			if (pushServerActivationAT != null) {
				pushServerActivationAT = null;
			}
			dismissFailedDialog();
			dismissWaitDialog();
			dismissSmsDataDialog();
			showFailedDialog(R.string.error_autodiscovery_title, R.string.error_autodiscovery_msg);
		}, delayMillis);
	}

	/**
	 * Reached from SmsDataFragment_.onActivityResult with request code 151. A cancelled phone
	 * dialog sends RESULT_CANCELED with null data, so the method returns before reading data; only
	 * RESULT_OK stores the number and opens the wait dialog.
	 */
	protected void onSmsDataFinished(int resultCode, Intent data) {
		dismissFailedDialog();
		dismissWaitDialog();
		dismissSmsDataDialog();
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		devicePhone = data.getStringExtra(SmsDataDialog.DEVICE_PHONE_EXTRA);
		showSmsWaitDialog();
	}

	/** ActivationPushHandler callbacks */
	@Override
	public void onTokenObtained(String token) {
		// An abort on the wait dialog dropped the task; its late answer is ignored.
		if (pushServerActivationAT == null) {
			return;
		}
		// Quotes are stripped here and again in sendSmsToModule, where the second pass finds none.
		sendSmsToModule(token.replaceAll("\"", ""));
		// The timeout counts from the arrival of the token, not from when the user actually sends
		// the SMS.
		timerForSmsResponse(SMS_TIMEOUT);
		waitingForSmsResponse = true;
	}

	@Override
	public void onTokenFailed() {
		// A token failure and notSupported end the flow the same way: every dialog closed, then
		// the error dialog, which also unregisters from EventBus.
		dismissFailedDialog();
		dismissWaitDialog();
		dismissSmsDataDialog();
		showFailedDialog(R.string.error_autodiscovery_title, R.string.error_autodiscovery_msg);
	}

	@Override
	public void notSupported() {
		dismissFailedDialog();
		dismissWaitDialog();
		dismissSmsDataDialog();
		showFailedDialog(R.string.error_autodiscovery_title, R.string.error_autodiscovery_msg);
	}
}
