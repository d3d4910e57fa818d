package pl.bralelix.gxcontrol.features.notification;

import pl.bralelix.gxcontrol.app.Prefs_;

/**
 * AndroidAnnotations subclass: injects prefs before NotificationReminderService.onCreate runs.
 */
public final class NotificationReminderService_
    extends NotificationReminderService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Prefs_(this);
    }
}
