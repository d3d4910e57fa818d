/*
 * Handles a tap on a system notification by getting ACTION_OPEN_SYSTEM_NOTIF to the app. It scans
 * the running tasks for the first one whose top activity belongs to this package. It brings that
 * task to the front and sends the action to that same activity class with SINGLE_TOP, so an
 * instance already on top can receive it. If no task matches, or the class cannot be loaded, it
 * launches StartActivity_ with the action instead.
 */
package pl.bralelix.gxcontrol.features.systemNotification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import io.noties.debug.Debug;

import java.util.List;

import pl.bralelix.gxcontrol.features.start.StartActivity_;

public class HandleSystemNotifClickService extends IntentService {

    // constants

    public static final String ACTION_OPEN_SYSTEM_NOTIF =
            "pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF";

    // lifecycle

    public HandleSystemNotifClickService() {
        super("HandleSystemNotifClickService");
    }

    // IntentService methods

    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.d("Handled click on notification.");

        // handle notification action
        String ourPackageName = getBaseContext().getApplicationInfo().packageName;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the platform will report; on newer Android
        // versions that is only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        boolean sent = false;
        for (int i = 0; i < taskList.size(); i++) {
            ComponentName topActivity = taskList.get(i).topActivity;
            // toShortString gives "{package/class}", so including the trailing slash stops a
            // package whose name merely begins with ours from matching.
            if (topActivity.toShortString().startsWith("{" + ourPackageName + "/")) {
                // our application is on top
                // so it is enough to open the SystemNotification activity
                Debug.d("Moving application's task to front.");
                // The task is moved to the front before the class lookup, so on
                // ClassNotFoundException it is already in front when StartActivity_ is launched as
                // well.
                am.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                try {
                    Class<?> activityClass = Class.forName(topActivity.getClassName());
                    // open system notifications activity
                    Debug.d("Sending intent to open System notifications");
                    Intent systemNotifIntent =
                            new Intent(this, activityClass);
                    systemNotifIntent.setAction(ACTION_OPEN_SYSTEM_NOTIF);
                    // NEW_TASK is needed because the start comes from a Service rather than an
                    // Activity; SINGLE_TOP delivers to the existing top instance instead of
                    // stacking a copy.
                    systemNotifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(systemNotifIntent);
                    sent = true;
                    break;
                } catch (ClassNotFoundException e) {
                    Debug.e("Activity %s not found.", topActivity.getClassName());
                    // Only the first matching task is tried; leaving sent false sends control to
                    // the launch below.
                    sent = false;
                    break;
                }
            }
        }
        if (! sent) {
            // The CLEAR_TOP flag below removes any activities above an existing StartActivity_ in
            // its task before the action is delivered.
            Debug.d("Starting application to open System notifications.");
            // open system notifications activity with start of application
            StartActivity_.intent(this)
                    .action(ACTION_OPEN_SYSTEM_NOTIF)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .start();
        }
    }
}
