/*
 * Dialog that asks for the password protecting a QR code and hands it back to whoever opened it.
 * onAttach records whether the host is MainActivity or ManagementActivity. On a valid entry the
 * trimmed text goes to that activity's presenter; with neither host it goes to the target fragment
 * as a RESULT_OK intent under EXTRA_PASSWORD. Input must be non-empty and letters or digits only,
 * and each failure is shown as an error on the text layout.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import io.noties.debug.Debug;

import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.main.MainActivity;
import pl.bralelix.gxcontrol.features.managment.ManagementActivity;
import pl.bralelix.gxcontrol.util.SubmitHelper;

@EFragment(R.layout.d_backup_password)
public class QrCodePasswordDialog extends AppCompatDialogFragment {

    /**
     * Intent extra key under which the password reaches a target fragment.
     */
    public static final String EXTRA_PASSWORD = "password";

    /**
     * String resource shown as the dialog title; read in onCreateDialog.
     */
    @FragmentArg
    protected int titleRes;

    @ViewById(R.id.et_password)
    protected EditText passwordET;

    @ViewById(R.id.et_password_til)
    protected TextInputLayout passwordTIL;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    /**
     * onAttach sets at most one of these two; when both stay null, results go to the target
     * fragment instead.
     */
    MainActivity mainActivity;
    ManagementActivity managementActivity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);
        return dialog;
    }

    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(v -> validate());

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        // Cancel reports RESULT_CANCELED with no data only to a target fragment; an activity host
        // is not told.
        negativeBtn.setOnClickListener(v -> {
            getDialog().dismiss();
            if(mainActivity == null && managementActivity == null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        SubmitHelper.submitByEnter(passwordET, positiveBtn);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof MainActivity) {
                mainActivity = (MainActivity) context;
            } else if (context instanceof ManagementActivity) {
                managementActivity = (ManagementActivity) context;
            }
        } catch (ClassCastException ex) {
            Debug.d("Wrong cast");
        }

    }

    /**
     * Checks run in order, so an empty field reports error_empty before the character check is
     * tried.
     */
    private void validate() {
        if (passwordET.length() == 0) {
            onValidationFailed();
        } else if (hasUnsupportedCharacters()) {
            onCharacterValidationFailed();
        } else {
            onValidationSucceeded();
        }
    }

    /**
     * The host checks mirror onAttach: MainActivity first, then ManagementActivity, then the
     * target fragment with its request code.
     */
    private void onValidationSucceeded() {
        dismiss();
        if (mainActivity != null) {
            mainActivity.getPresenter().onQrCodePasswordObtained(passwordET.getText().toString().trim());
        } else if (managementActivity != null) {
            managementActivity.getPresenter().onQrCodePasswordObtained(passwordET.getText().toString().trim());
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PASSWORD, passwordET.getText().toString().trim());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void onValidationFailed() {
        passwordTIL.setError(getString(R.string.error_empty));
    }

    private void onCharacterValidationFailed() {
        passwordTIL.setError(getString(R.string.unsupported_chars));
    }

    // true when the password contains a character other than a letter or digit
    private boolean hasUnsupportedCharacters() {
        // find succeeds on a single offending character, so "abc1!" is rejected for the "!".
        // Spaces are rejected too, so the later trim never has anything to remove.
        return Pattern.compile("[^a-zA-Z0-9]", Pattern.CASE_INSENSITIVE)
                .matcher(passwordET.getText())
                .find();
    }

}
