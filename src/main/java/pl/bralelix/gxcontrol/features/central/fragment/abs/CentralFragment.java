/*
 * Base fragment for central screens that keeps a typed reference to the hosting CentralActivity
 * and requires each subclass to report where its content ends on screen.
 */
package pl.bralelix.gxcontrol.features.central.fragment.abs;

import android.app.Activity;

import nucleus.presenter.Presenter;
import nucleus.view.NucleusSupportFragment;

import pl.bralelix.gxcontrol.features.central.CentralActivity;

public abstract class CentralFragment<P extends Presenter> extends NucleusSupportFragment<P> {

    public CentralActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity fails attachment with a ClassCastException that names the
        // activity.
        try {
            this.activity = (CentralActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be instance of CentralActivity");
        }
    }

    public abstract int getContentEndPosY();
}
