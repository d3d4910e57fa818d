/*
 * Dialog that asks for a backup password and hands it back to the fragment that opened it. A
 * subclass must inject titleRes and the four view fields and then call setupButtons. The OK button
 * and the Enter key both run validate, and the outcome reaches the target fragment through
 * onActivityResult with the target request code. The import title relaxes the minimum-length rule,
 * so any non-empty password is accepted there.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.util.SubmitHelper;

public class BackupPasswordDialog extends AppCompatDialogFragment {

    public static final String EXTRA_PASSWORD = "password";

    protected TextInputEditText passwordET;

    protected TextInputLayout passwordTIL;

    protected Button positiveBtn;

    protected Button negativeBtn;

    /**
     * String resource shown as the dialog title by onCreateDialog; it also switches validation,
     * since the import title skips the minimum-length check.
     */
    protected int titleRes;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);
        return dialog;
    }

    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(view -> validate());

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(view -> {
            getDialog().dismiss();
            // Cancelling reports RESULT_CANCELED with no intent, so the target must accept a null
            // data argument; a target fragment must be set both here and on success.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        });

        SubmitHelper.submitByEnter(passwordET, positiveBtn);
    }

    private void onValidationSucceeded() {
        dismiss();
        Intent intent = new Intent();
        // The password is trimmed here, while validate counts the untrimmed text.
        intent.putExtra(EXTRA_PASSWORD, passwordET.getText().toString().trim());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    private void onValidationFailed() {
        passwordTIL.setError(getString(R.string.error_empty));
    }

    private void validate() {
        if (passwordET.length() == 0) {
            onValidationFailed();
        } else if (passwordET.length() < Config.PASSWORD_LENGTH_MIN && titleRes != R.string.import_password_title) {
            passwordTIL.setError(getString(R.string.error_password_length));
        } else {
            onValidationSucceeded();
        }
    }
}
