package pl.bralelix.gxcontrol.features.start;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.start.at.CheckLatestVersionAT;

/**
 * The launcher: shows the build date and version, checks for a newer version, asks for the app
 * password when one is set (on the very first start it offers to set one), then goes on to the
 * centrals list with the action and central it was started for.
 */
@RequiresPresenter(StartPresenter.class)
public class StartActivity extends SecuredActivity<StartPresenter> {

    protected String imeiOrMac;
    protected TextView compilationDateTV;
    protected TextView versionTV;

    private String action;
    private boolean started;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // the presenter has its view only from onResume on
        if (!started && getPresenter().isAppReady()) {
            started = true;
            new CheckLatestVersionAT(this).execute();
            checkAppPassword();
            whenAppUnlocked(this::onUnlocked);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    protected void initCompilationDateAndVersion() {
        getPresenter().initCompilationDateAndVersion(this);
    }

    /**
     * Keeps the action of the latest intent, to hand it on to the centrals list.
     */
    protected void updateExtraInOnNewIntent() {
        action = getIntent().getAction();
    }

    public void displayCompilationDateAndVersion(String date, String version) {
        compilationDateTV.setText(date);
        versionTV.setText(version);
    }

    public void savePassword(String salt, String hash) {
        prefs.edit()
                .salt().put(salt)
                .password().put(hash)
                .passwordEnabled().put(true)
                .apply();
    }

    private void onUnlocked() {
        if (prefs.firstStart().get()) {
            offerPassword();
        } else {
            goToMain();
        }
    }

    private void offerPassword() {
        EditText passwordET = new EditText(this);
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_password_title)
                .setView(passwordET)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.intro_skip, (d, which) -> firstStartDone())
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (passwordET.getText().length() < Config.PASSWORD_LENGTH_MIN) {
                passwordET.setError(getString(R.string.error_password_length));
                return;
            }
            getPresenter().generateSaltAndHash(passwordET.getText().toString());
            dialog.dismiss();
            firstStartDone();
        });
    }

    private void firstStartDone() {
        prefs.firstStart().put(false);
        goToMain();
    }

    private void goToMain() {
        MainActivity_.intent(this)
                .imeiOrMac(imeiOrMac)
                .action(action)
                .initialNavigationRequired(true)
                .start();
        finish();
    }
}
