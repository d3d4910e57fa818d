package pl.bralelix.gxcontrol.features;

import nucleus.presenter.Presenter;

/**
 * Presenter of a SecuredActivity.
 */
public class SecuredPresenter<V extends SecuredActivity> extends Presenter<V> {

    /**
     * Whether the app password prompt is showing now.
     */
    public boolean getIsAppPasswordProtected() {
        // Without an attached view this reports false.
        return getView() != null && getView().isPasswordProtectedShown;
    }
}
