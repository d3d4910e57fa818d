package pl.bralelix.gxcontrol.features.start.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

/**
 * Handles a click on the update notification: opens the app's store page.
 */
public class HandleUpdateService extends IntentService {

    public HandleUpdateService() {
        super("HandleUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // The service has no activity task of its own, so the store page can only open in a new
        // task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(marketIntent);
    }
}
