/*
 * Presenter for the settings activity; goBack makes that view perform its normal back press.
 */
package pl.bralelix.gxcontrol.features.settings.mainSettings;

import pl.bralelix.gxcontrol.features.SecuredPresenter;

public class SettingsPresenter extends SecuredPresenter<SettingsActivity> {

    //region Event handlers

    void goBack() {
        getView().onBackPressed();
    }
	
    //endregion
}
