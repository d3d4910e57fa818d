/*
 * Collects the central's phone number in an AlertDialog and returns it to the target fragment
 * through onActivityResult. The positive button gets its listener in onStart, so a click runs
 * validate and leaves the dialog open on invalid input instead of closing it. A valid number goes
 * back with RESULT_OK under DEVICE_PHONE_EXTRA, while a cancel sends RESULT_CANCELED with no data.
 * verifyDevicePhone also runs when the field loses focus and shows its error on the
 * TextInputLayout.
 */
package pl.bralelix.gxcontrol.features.managment.sms.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.noties.debug.Debug;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.util.SubmitHelper;
import pl.bralelix.gxcontrol.widget.Validator;

public class SmsDataDialog extends DialogFragment {

	/**
	 * Key under which SmsDataFragment reads the number from the result Intent.
	 */
	public static final String DEVICE_PHONE_EXTRA = "device_phone_extra";

	private TextInputEditText devicePhoneNumberET;
	private TextInputLayout devicePhoneNumberTIL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = LayoutInflater.from(dialogBuilder.getContext());
		ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.d_sms_data, null);
		devicePhoneNumberET = viewGroup.findViewById(R.id.et_device_phone);
		devicePhoneNumberTIL = viewGroup.findViewById(R.id.et_device_phone_til);
		// Validating on focus loss shows the error before the user presses OK.
		devicePhoneNumberET.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus && devicePhoneNumberET != null) {
				verifyDevicePhone(devicePhoneNumberET.getText().toString());
			}
		});
		String message =
		        getString(R.string.insert_central_number) + " " + getString(R.string.sms_creation_info) + " " + getString(R.string.number_exists_info);

		// The positive button's real click handling is set in onStart
		final AlertDialog dialog = dialogBuilder.setView(viewGroup).setMessage(message).setPositiveButton(R.string.ok, (di, which) -> {}).setNegativeButton(R.string.cancel, null)
		                                        .setCancelable(true).create();
		SubmitHelper.submitByEnter(devicePhoneNumberET, dialog);
		return dialog;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		dismiss();
		// The null data here is why onSmsDataFinished checks the result code before reading
		// extras.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}

	public void validate() {
		String devicePhoneNumber = devicePhoneNumberET.getText().toString();
		if (verifyDevicePhone(devicePhoneNumber)) {
			Intent data = new Intent();
			// The number is passed exactly as typed, without trimming.
			data.putExtra(DEVICE_PHONE_EXTRA, devicePhoneNumber);
			dismiss();
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
	}

	private boolean verifyDevicePhone(String devicePhone) {
		// Validator rejects an empty field and checks the length against 9; a non-null result is a
		// string resource shown on the layout, and null means valid.
		Integer errorStringId = new Validator(devicePhone).notEmpty().length(9, null).getErrorStringId();
		if (errorStringId != null) {
			devicePhoneNumberTIL.setError(getString(errorStringId));
			return false;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is set here rather than in onCreateDialog because an AlertDialog's buttons
		// exist only once it is shown; a missing dialog or button is logged instead of crashing.
		try {
			((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view) -> validate());
		} catch (NullPointerException e) {
			Debug.d("No dialog to validate");
			e.printStackTrace();
		}
	}
}
