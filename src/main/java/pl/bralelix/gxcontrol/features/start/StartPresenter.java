/*
 * Serves StartActivity with a readiness check, the build date and version text, and a salted
 * password hash, with the last two results handed back through the activity's own methods.
 */
package pl.bralelix.gxcontrol.features.start;

import io.noties.debug.Debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nucleus.presenter.Presenter;

import pl.bralelix.gxcontrol.BuildConfig;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.features.settings.password.PasswordHelper;

public class StartPresenter extends Presenter<StartActivity> {

    // methods

    public boolean isAppReady() {
        // database initialized?
        return (getView() != null && DatabaseHelper.getInstance(getView()) != null);
    }

    /**
     * Works on the activity passed in rather than getView(), so it does not depend on the
     * presenter having a view attached.
     */
    public void initCompilationDateAndVersion(StartActivity activity) {
        try {
            // The build timestamp in epoch milliseconds, shown formatted as yyyy-MM-dd.
            Date compilationDate = new Date(BuildConfig.TIMESTAMP);
            // Locale.ENGLISH keeps the digits of yyyy-MM-dd the same whatever the device locale
            // is.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String version = "v" + activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            activity.displayCompilationDateAndVersion(dateFormatter.format(compilationDate), version);
        } catch (Exception e) {
            // Any failure, including NameNotFoundException from getPackageInfo, is only logged,
            // and the date and version are then not displayed.
            Debug.e("Failed to prepare StartActivity.");
        }
    }

    /**
     * A fresh salt on each call gives a different hash for the same password each time. getView()
     * must be attached or the final call throws NullPointerException.
     */
    public void generateSaltAndHash(String password) {
        // generate salt
        String salt = PasswordHelper.generateSalt();
        // generate hash
        String hash = PasswordHelper.generateHash(password, salt);
        // save in the view
        getView().savePassword(salt, hash);
    }

}
