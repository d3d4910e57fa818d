/*
 * Periodically cancels and re-posts the app's active status-bar notifications when the reminder
 * pref is on. A Handler runs the runnable every N minutes, and N is read from prefs again each
 * round, so a changed interval applies from the next cycle. isRunning makes sure repeated start
 * calls do not schedule extra chains, and onDestroy removes the pending callback. On Android O and
 * later, onCreate enters the foreground on a silent channel and leaves it again at once.
 */
package pl.bralelix.gxcontrol.features.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import pl.bralelix.gxcontrol.app.Prefs_;

public class NotificationReminderService extends Service {

    private static final String CHANNEL_ID = "NotifService";
    private static final String CHANNEL_NAME = "NotificationReminderService";
    private static final int NOTIFY_ID = 111;
    private static final int MINUTE_IN_MILLIS = 60000;

    protected Prefs_ prefs;
    private boolean isRunning;

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            startForeground(NOTIFY_ID, createNotification());
            // true removes the foreground notification as soon as it has been posted.
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startReminderHandler();
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startReminderHandler();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startReminderHandler() {
        if (!isRunning) {
            isRunning = true;
            // The pref is a string holding minutes: "5" becomes 300000 ms. Non-numeric text throws
            // NumberFormatException.
            int interval = Integer.parseInt(prefs.notificationInterval().get());
            handler.postDelayed(runnable, interval*MINUTE_IN_MILLIS);
        }
    }

    private final Runnable runnable = new Runnable() {
        public void run() {
            // getActiveNotifications needs API 23. The handler keeps rescheduling even when the
            // pref is off, so turning it on later takes effect without a restart.
            if (prefs.notificationReminder().get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification notification : notifications) {
                    notificationManager.cancel(notification.getId());
                    notificationManager.notify(notification.getId(), notification.getNotification());
                }
            }
            int interval = Integer.parseInt(prefs.notificationInterval().get());
            handler.postDelayed(this, interval*MINUTE_IN_MILLIS);
        }
    };

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // IMPORTANCE_NONE keeps the foreground notification from alerting.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

}
