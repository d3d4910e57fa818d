/*
 * Handles a tap on a central's notification and asks the app to connect to that central. It looks
 * for a running task whose top activity belongs to this app, brings that task to the front and
 * sends that activity an intent carrying the device key. If no such task is found, or the top
 * activity's class cannot be loaded, it starts StartActivity_ instead with the same action and
 * key. The key arrives under MyGcmListenerService.IMEI_OR_MAC and is passed on under
 * EXTRA_IMEI_OR_MAC.
 */
package pl.bralelix.gxcontrol.features.notification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.noties.debug.Debug;

import java.util.List;

import pl.bralelix.gxcontrol.features.start.StartActivity_;

public class HandleNotifClickService extends IntentService {

    public static final String EXTRA_IMEI_OR_MAC = "imeiOrMac";
    public static final String ACTION_CONNECT_TO_CENTRAL = "pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL";

    public HandleNotifClickService() {
        super("HandleNotifClickService");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.d("Handled click on notification.");
        String imeiOrMac = intent.getStringExtra(MyGcmListenerService.IMEI_OR_MAC);
        String packageName = getBaseContext().getApplicationInfo().packageName;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every task the system is willing to report; this call is
        // deprecated, hence the suppression above.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        boolean launchedFromAppTask = false;

        for (int i = 0; i < taskInfo.size(); i++) {
            ComponentName componentInfo = taskInfo.get(i).topActivity;
            // toShortString gives "{package/class}", so this prefix picks a task whose top
            // activity is in this app's package.
            if (componentInfo.toShortString().startsWith("{" + packageName + "/")) {
                Debug.d("Moving application's task to front.");
                activityManager.moveTaskToFront(taskInfo.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                try {
                    Class cls = Class.forName(componentInfo.getClassName());

                    Debug.d("Sending intent to connect to central to activity %s.", componentInfo.getClassName());
                    Intent connectIntent = new Intent(this, cls);
                    connectIntent.setAction(ACTION_CONNECT_TO_CENTRAL);
                    connectIntent.putExtra(EXTRA_IMEI_OR_MAC, imeiOrMac);
                    // SINGLE_TOP lets an instance already on top receive the intent through
                    // onNewIntent rather than being created again.
                    connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(connectIntent);
                    launchedFromAppTask = true;
                } catch (ClassNotFoundException e) {
                    Debug.e("Activity %s not found.", componentInfo.getClassName());
                }
                // Only the first matching task is tried; if its class failed to load,
                // launchedFromAppTask stays false and the fallback below runs.
                break;
            }
        }

        if (!launchedFromAppTask) {
            Debug.d("Starting application to connect to central.");
            StartActivity_.intent(this)
                    .action(ACTION_CONNECT_TO_CENTRAL)
                    .imeiOrMac(imeiOrMac)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }

}
