/*
 * Turns the toolbar's up action into an ordinary back press on the bound activity.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import pl.bralelix.gxcontrol.features.SecuredPresenter;

public class NotificationSettingsPresenter extends SecuredPresenter<NotificationSettingsActivity> {

    void goBack() {
        getView().onBackPressed();
    }

}
