/*
 * Fragment listing a central's inputs, built on the shared components list. The visible list comes
 * from the presenter, and a row can be picked only while its input is controllable. The contextual
 * action bar shows the lock-permanently and unlock items according to the presenter. Clicking one
 * of them hands the matching InputMode to the presenter and closes the bar, while updateActionMode
 * makes the bar check again which items to show.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.gxcontrol.features.central.model.Input;
import pl.bralelix.gxcontrol.widget.Bindable;

/**
 * Screen listing inputs; selecting items opens an action mode to lock them permanently or unlock
 * them.
 */
@RequiresPresenter(InputsFragmentPresenter.class)
public class InputsFragment extends CentralComponentsFragment<Input, InputsFragmentPresenter> {

    protected InputsRecyclerViewAdapter adapter;
    protected Prefs_ prefs;

    /**
     * One callback per fragment, handed out by getActionModeCallback.
     */
    private final CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    @Override
    public InputsRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected List<Input> getVisibleComponentList() {
        // The presenter decides which inputs are visible; the fragment keeps no list of its own.
        return getPresenter().getVisibleComponents();
    }

    @Override
    protected boolean onItemClick(Input data, View itemView, int position) {
        // Inputs waiting for a fresh state after a control command can't be selected.
        return data.controllable;
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    public void updateActionMode() {
        // invalidate makes the system call onPrepareActionMode again, so the menu follows the
        // presenter's current state. With no action mode open, nothing happens.
        if (activity.getActionMode() != null) {
            activity.getActionMode().invalidate();
        }
    }

    private class ActionModeCallback extends CentralActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.central_inputs_cab, menu);
            prepareStatusBar();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Visibility is recomputed on every prepare, not fixed when the menu is created.
            menu.findItem(R.id.action_lock_permanently).setVisible(getPresenter().isLockPermanentlyEnabled());
            menu.findItem(R.id.action_unlock).setVisible(getPresenter().isUnlockEnabled());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_lock_permanently) {
                getPresenter().onInputActionClicked(InputsFragmentPresenter.InputMode.PERMANENTLY);
            } else if (item.getItemId() == R.id.action_unlock) {
                getPresenter().onInputActionClicked(InputsFragmentPresenter.InputMode.UNLOCK);
            } else {
                // An unknown item returns false and leaves the action mode open.
                return false;
            }
            // The action bar closes once the command has been handed to the presenter.
            mode.finish();
            return true;
        }
    }

    /**
     * One input row: name, state icon (violated, locked permanently or normal) and the analog value.
     */
    public static class InputsFragmentItemView extends RelativeLayout implements Bindable<Input> {

        protected TextView nameViewTV;
        protected ImageView stateViewIV;
        protected TextView coefficientTV;

        public InputsFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Input data) {
            nameViewTV.setText(data.getName());
            // Inputs that cannot be controlled are drawn at half opacity and, below, disabled.
            nameViewTV.setAlpha(data.controllable ? 1.f : 0.5f);
            // Locked permanently takes precedence over violated, so an input that is both shows
            // the locked icon.
            stateViewIV.setImageResource(data.lockedPermanently ? R.drawable.input_locked_36dp
                    : data.violated ? R.drawable.input_violated_36dp : R.drawable.input_normal_36dp);
            coefficientTV.setText(data.buildCoefficientValue());
            setSelected(data.selected);
            setEnabled(data.controllable);
        }
    }

    public static class InputsRecyclerViewAdapter extends CentralComponentRecyclerViewAdapter<Input, InputsFragmentItemView> {

        protected CentralActivity context;

        @Override
        protected InputsFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Rows are built by the generated InputsFragmentItemView_, using the activity held in
            // context.
            return InputsFragment_.InputsFragmentItemView_.build(context);
        }
    }
}
