/*
 * Application class that, when the process starts, may redirect logcat to a file, sets up
 * Firebase, push settings and logging, and starts the reminder service if it is not already
 * running. A lifecycle listener counts started and stopped activities and marks the app
 * backgrounded once every started activity has stopped. The next SecuredActivity to resume then
 * gets checkAppPassword, and onPasswordVerified clears the flag. clearAllData wipes preferences
 * and rebuilds the database.
 */
package pl.bralelix.gxcontrol.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.noties.debug.AndroidLogDebugOutput;
import io.noties.debug.Debug;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.notification.NotificationReminderService_;
import pl.bralelix.push_client_android.PushConfig;

@EApplication
public class Gx extends MultiDexApplication {

    /**
     * Injected by the annotation processor with the generated Prefs_ wrapper; clearAllData relies
     * on it being set.
     */
    @Pref
    protected Prefs_ prefs;

    /**
     * Set and cleared by the lifecycle listener and cleared by onPasswordVerified; it is read when
     * an activity resumes.
     */
    private boolean backgrounded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        boolean DEBUG = false;
        // Logging is turned on only when BralelixEnableLogs.txt can be opened on external storage.
        // Opening it only tests that it exists and is readable, so any IOException leaves DEBUG
        // false.
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File log = new File(sdcard, "BralelixEnableLogs.txt");
            FileReader fileReader = new FileReader(log);
            fileReader.close();
            DEBUG = true;
        } catch (IOException e) {
            Debug.d("File BralelixEnableLogs.txt not found");
        }
        if(DEBUG) {
            long timeInMillis = (new Date()).getTime();
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd--HH:mm:ss");
            Date resultdate = new Date(timeInMillis);
            File pathLog = new File(Environment.getExternalStorageDirectory() + "/GX_logs");
            File log = new File(pathLog, "GX" + date.format(resultdate) + ".txt");

            if(!pathLog.exists()) {
                pathLog.mkdir();
            }
            try {
                // The buffer is cleared first so that the file started next holds only output from
                // this run, under GX_logs with a timestamped name.
                Process process = Runtime.getRuntime().exec("logcat -c");
                process = Runtime.getRuntime().exec("logcat -f " + log);
                scanFile(this, log, null );
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        FirebaseApp.initializeApp(this);
        PushConfig.setGCM_SENDER_ID(Config.GCM_SENDER_ID);
        PushConfig.setCentralType(PushConfig.CentralType.GX);
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        // Debug output is enabled or silenced according to the flag found above.
        Debug.init(new AndroidLogDebugOutput(DEBUG));

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The check keeps a new process from starting the reminder service a second time. On
        // Android O and later the platform restricts background startService calls, so the
        // foreground variant is used there.
        if (!isMyServiceRunning(NotificationReminderService_.class)) {
            Intent intent = new Intent(this, NotificationReminderService_.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public void onPasswordVerified() {
        backgrounded = false;
    }

    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Running counts of start and stop callbacks; equal counts mean no activity is visible.
         * Example: A starts (1,0), B starts (2,0), A stops (2,1), B stops (2,2) and sets
         * backgrounded.
         */
        private int started, stopped;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (backgrounded && activity instanceof SecuredActivity) {
                ((SecuredActivity)activity).checkAppPassword();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped++;
            if (started == stopped) {
                backgrounded = true;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // When an activity is destroyed while nothing is started, the counters reset and
            // backgrounded is cleared, so finishing the last activity does not force a password
            // check at the next launch in this process.
            if (started == stopped) {
                started = stopped = 0;
                backgrounded = false;
            }
        }
    }

    /**
     * Clears every stored preference, then drops and recreates the database schema. A database
     * failure is only logged, so the preferences can be gone while the tables remain.
     */
    public void clearAllData() {
        prefs.edit()
                .clear()
                .apply();
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            db.dropDatabase(db.getConnectionSource());
            db.createDatabase(db.getConnectionSource());
        } catch(Exception sqlEx) {
            Debug.e(sqlEx, "Recreating DB exception.");
        }
    }

    public void scanFile(Context context, File file, String mime_type) {
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(context,
                new String[] { file.getAbsolutePath() }, new String[] { mime_type },
                null);
    }

    /**
     * Compares the given class name against every running service that ActivityManager reports and
     * returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
