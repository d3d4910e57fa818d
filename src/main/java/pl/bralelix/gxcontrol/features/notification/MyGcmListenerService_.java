package pl.bralelix.gxcontrol.features.notification;

import android.app.NotificationManager;
import android.content.Context;

import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.app.Prefs_;

/**
 * AndroidAnnotations subclass: injects prefs, the application and the notification manager before
 * MyGcmListenerService.onCreate runs.
 */
public final class MyGcmListenerService_
    extends MyGcmListenerService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Prefs_(this);
        app = ((Gx) getApplication());
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
