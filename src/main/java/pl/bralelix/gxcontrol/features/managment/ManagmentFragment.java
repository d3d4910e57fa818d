/*
 * Base for the management pages: setupFragment is called only when the page is visible, attached
 * to a ManagementActivity, and its views exist. Each of those three events sets its flag and
 * checks all of them, so setup runs once the last condition arrives. Subclasses must call
 * onViewsCreated after building their views.
 */
package pl.bralelix.gxcontrol.features.managment;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public abstract class ManagmentFragment extends Fragment {

    protected ManagementActivity managmentActivity;
    protected boolean isViewCreated;
    protected boolean isVisible;

    public void onViewsCreated() {
        isViewCreated = true;
        trySetupFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            managmentActivity = (ManagementActivity)activity;
        }
        catch (ClassCastException e){
            // Attaching to any other activity fails at once with a message naming that activity.
            throw new ClassCastException(activity.toString() + " must extend ManagementActivity");
        }

        trySetupFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a page whose view was destroyed is not set up again until onViewsCreated runs
        // for its new view.
        isViewCreated = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        trySetupFragment();
    }

    private void trySetupFragment() {
        if(isVisible && managmentActivity != null && isViewCreated) {
            setupFragment();
        }
    }

    public abstract void setupFragment();
}
