package pl.bralelix.gxcontrol.features;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import nucleus.presenter.Presenter;
import nucleus.view.NucleusAppCompatActivity;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.settings.password.PasswordHelper;

/**
 * A screen behind the app password. It hosts a Nucleus presenter; when the app comes back from the
 * background, the password is asked for before anything queued by whenAppUnlocked runs. After
 * Config.MAX_LOGIN_ATTEMPTS wrong tries the prompt also offers to reset the app.
 */
public abstract class SecuredActivity<P extends Presenter> extends NucleusAppCompatActivity<P> {

    protected Prefs_ prefs;
    protected int failedAttempts;
    /**
     * True while the prompt is up. While it is true, whenAppUnlocked queues actions instead of
     * running them.
     */
    protected boolean isPasswordProtectedShown;

    /**
     * Actions waiting for the right password; they run once each, in the order they were queued.
     */
    private final List<Runnable> whenUnlocked = new ArrayList<>();
    private AlertDialog passwordDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // a prompt that was showing before the activity was recreated shows again
        if (isPasswordProtectedShown && passwordDialog == null) {
            showPasswordDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the window is not left attached to a destroyed activity. onResume shows it
        // again if the screen is still locked.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    /**
     * Called when the app comes back from the background: asks for the password if one is set.
     */
    public void checkAppPassword() {
        // An enabled password with an empty stored hash counts as no password and unlocks at once.
        if (prefs.passwordEnabled().get() && !prefs.password().get().isEmpty()) {
            isPasswordProtectedShown = true;
            // Repeated calls while the prompt is showing do not stack a second dialog.
            if (passwordDialog == null) {
                showPasswordDialog();
            }
        } else {
            ((Gx) getApplication()).onPasswordVerified();
        }
    }

    /**
     * Runs the action now, or once the right password has been given if the prompt is showing.
     */
    protected void whenAppUnlocked(Runnable action) {
        if (isPasswordProtectedShown) {
            whenUnlocked.add(action);
        } else {
            action.run();
        }
    }

    private void showPasswordDialog() {
        EditText passwordET = new EditText(this);
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordET.setHint(R.string.password);
        // Not cancelable, so neither back nor an outside tap can close the prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_password_title)
                .setView(passwordET)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        if (prefs.displayPasswordReset().get()) {
            builder.setNeutralButton(R.string.password_reset, null);
        }
        passwordDialog = builder.show();
        // Listeners are set after show because a button listener passed to the builder would
        // dismiss the dialog, even on a wrong password.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onPasswordEntered(passwordET));
        if (prefs.displayPasswordReset().get()) {
            passwordDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> showResetDialog());
        }
    }

    private void onPasswordEntered(EditText passwordET) {
        // The stored password is a salted hash, so the typed text is hashed the same way before
        // comparing.
        String hash = PasswordHelper.generateHash(passwordET.getText().toString(), prefs.salt().get());
        if (hash.equals(prefs.password().get())) {
            // failedAttempts counts per activity instance; only the reset flag is kept in prefs.
            failedAttempts = 0;
            prefs.displayPasswordReset().put(false);
            isPasswordProtectedShown = false;
            passwordDialog.dismiss();
            // The lock state is cleared before the queued actions run, so an action that calls
            // whenAppUnlocked runs straight away.
            passwordDialog = null;
            ((Gx) getApplication()).onPasswordVerified();
            // Copied and cleared before running, so nothing an action does can change the list
            // during the loop.
            List<Runnable> actions = new ArrayList<>(whenUnlocked);
            whenUnlocked.clear();
            for (Runnable action : actions) {
                action.run();
            }
        } else {
            failedAttempts++;
            passwordET.setText("");
            passwordET.setError(getString(R.string.wrong_password));
            // Only the first time the limit is reached: the prompt is rebuilt with the reset
            // button, and the flag stays set in prefs until a right password clears it.
            if (failedAttempts >= Config.MAX_LOGIN_ATTEMPTS && !prefs.displayPasswordReset().get()) {
                prefs.displayPasswordReset().put(true);
                passwordDialog.dismiss();
                showPasswordDialog();
            }
        }
    }

    private void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_confirmation_title)
                .setMessage(R.string.reset_confirmation)
                .setPositiveButton(R.string.yes, (dialog, which) -> resetApp())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Clears all data, the password with it, and starts the app anew.
     */
    private void resetApp() {
        ((Gx) getApplication()).clearAllData();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If there is no launch intent, the activity only finishes.
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so the app starts from
            // its launcher screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
