/*
 * Checks in the background whether the store lists a newer release of this package and, if so,
 * posts a notification. doInBackground downloads the store details page and scans it for the
 * software version. It returns null when offline, when there is no body or no match, and on I/O
 * errors. onPostExecute runs on the main thread and compares the listed version with the installed
 * versionName one numeric part at a time. It calls showUpdateNotification only when the listed
 * version is higher, and a tap on that notification starts HandleUpdateService.
 */
package pl.bralelix.gxcontrol.features.start.at;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.noties.debug.Debug;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.start.service.HandleUpdateService;

public class CheckLatestVersionAT extends AsyncTask<Void, Void, String> {

    // field
    private final Context context;

    // constructor
    public CheckLatestVersionAT(Context context) {
        // Only the application context is kept, so a task that outlives the calling activity does
        // not hold a reference to it.
        this.context = context.getApplicationContext();
    }

    // AT methods

    @Override
    protected String doInBackground(Void... params) {
        // Returning null here makes onPostExecute do nothing, the same as for any failed check.
        if (!isOnline()) {
            // no internet connection
            return null;
        }

        HttpClient httpclient = new DefaultHttpClient();

        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        HttpGet request = new HttpGet(url);
        try {
            HttpEntity entity = httpclient.execute(request).getEntity();
            if (entity != null) {
                Scanner s = new Scanner(entity.getContent());
                // Horizon 0 lets the search run over the whole stream. The group accepts digits,
                // dots and spaces, which trim removes at the ends, so "2.10.3 " becomes "2.10.3".
                if (s.findWithinHorizon(Pattern.compile("itemprop=\"softwareVersion\">([0-9. ]+)</"), 0) != null) {
                    MatchResult result = s.match();
                    return result.group(1).trim();
                } else {
                    Debug.w("Version not found in response while checking newest app version.");
                    return null;
                }
            } else {
                Debug.w("No entity in response while checking newest app version.");
                return null;
            }
        } catch (IOException e) {
            Debug.e("IOException while checking newest app version: " + e);
            return null;
        } finally {
            // Runs on every path, including the returns and the IOException branch, so the
            // connection manager is always shut down.
            httpclient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String latestVersion) {
        // null covers no connection, no body, no version match and I/O failure.
        if (latestVersion == null) {
            return ;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String currentVersion =
                    packageManager.getPackageInfo(packageName, 0).versionName;

            // split takes a regex, so the dot is escaped; a bare "." would match every character
            // and leave no parts.
            String[] latest = latestVersion.split("\\.");
            // Parts are compared only over the shared length, and if those are all equal the
            // longer listed version counts as newer: latest 1.2.1 against current 1.2 notifies,
            // while latest 1.2 against current 1.2.1 does not.
            String[] current = currentVersion.split("\\.");


            // The comparison is numeric, not textual: for latest "1.10" and current "1.9", 1
            // equals 1, then 10 > 9, so a notification is shown where a string comparison would
            // rank "1.9" higher.
            for (int i = 0, n = Math.min(latest.length, current.length); i < n; ++i) {
                // Every part must be a plain integer; parseInt throws NumberFormatException for
                // anything else.
                int latestInt = Integer.parseInt(latest[i]);
                int currentInt = Integer.parseInt(current[i]);
                if (latestInt > currentInt) {
                    showUpdateNotification(latestVersion);
                    return ; // and exit
                } else if (currentInt > latestInt) {
                    // we have newer version
                    return ;
                } // otherwise they are equal
            }

            // Reached only after an equal prefix.
            if (latest.length > current.length) {
                // first split parts are equal, but more numbers are set in
                // latest version
                showUpdateNotification(latestVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
    }

    // own methods

    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private void showUpdateNotification(String latestVersion) {
        Intent intent = new Intent(context, HandleUpdateService.class);
        // A fixed request code of 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // checks instead of creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id "app-update" must match the channel registered below, or the notification
        // is not shown on Android 8 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "app-update")
                .setSmallIcon(R.drawable.logo_simple_white_24dp)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.notif_update) + " " + context.getString(R.string.gx_app_name))
                .setContentText(context.getString(R.string.notif_update_click, latestVersion));

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // from Android 8 on a notification without a channel is not shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it, so registering it
            // on every call does no harm.
            mNotifyMgr.createNotificationChannel(new NotificationChannel("app-update",
                    context.getString(R.string.notif_update), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The tag and id are fixed, so a later update notification replaces an earlier one instead
        // of stacking.
        mNotifyMgr.notify("app-update", 1, notificationBuilder.build());
    }


}
