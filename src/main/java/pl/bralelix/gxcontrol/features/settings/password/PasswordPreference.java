package pl.bralelix.gxcontrol.features.settings.password;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Config;

/**
 * The app password switch. Switching it on asks for a new password of at least
 * Config.PASSWORD_LENGTH_MIN characters, which the change listener stores; switching it off asks
 * for the current password.
 */
public class PasswordPreference extends SwitchPreferenceCompat {

    private String newPassword;
    private String salt;

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * The password given when switching on, or null.
     */
    public String getNewPassword() {
        return newPassword;
    }

    @Override
    protected void onClick() {
        EditText passwordET = new EditText(getContext());
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(isChecked() ? R.string.app_password_title : R.string.new_password_title)
                .setView(passwordET)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = passwordET.getText().toString();
            if (isChecked()) {
                String hash = getSharedPreferences().getString("password", "");
                if (!PasswordHelper.generateHash(password, salt).equals(hash)) {
                    passwordET.setError(getContext().getString(R.string.wrong_password));
                    return;
                }
                if (callChangeListener(false)) {
                    setChecked(false);
                }
            } else {
                if (password.length() < Config.PASSWORD_LENGTH_MIN) {
                    passwordET.setError(getContext().getString(R.string.error_password_length));
                    return;
                }
                newPassword = password;
                if (callChangeListener(true)) {
                    setChecked(true);
                }
                newPassword = null;
            }
            dialog.dismiss();
        });
    }
}
