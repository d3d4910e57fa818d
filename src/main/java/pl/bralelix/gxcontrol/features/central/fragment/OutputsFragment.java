/*
 * Shows the outputs as a list whose data comes from OutputsFragmentPresenter, which nucleus
 * attaches through RequiresPresenter. The base fragment's action mode uses the callback here: its
 * menu shows arm and disarm items according to the presenter's checks and sends the chosen
 * command. The item view draws one output's name, switch state, selection and enabled state, and
 * the adapter builds item views with the CentralActivity it holds.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.gxcontrol.features.central.model.Output;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.SingleViewHolder;

@RequiresPresenter(OutputsFragmentPresenter.class)
public class OutputsFragment extends CentralComponentsFragment<Output, OutputsFragmentPresenter> {

    /**
     * Not assigned in this class; a subclass is expected to fill it.
     */
    protected OutputsRecyclerViewAdapter adapter;
    protected Prefs_ prefs;

    @Override
    public OutputsRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected List<Output> getVisibleComponentList() {
        // Returns the presenter's list itself, so its later refills show up on the next refresh.
        return getPresenter().getVisibleComponents();
    }

    @Override
    protected boolean onItemClick(Output data, View v, int i) {
        // A click counts only for an output whose controllable flag is set.
        return getPresenter().onItemClick(data);
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    private final CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    private class ActionModeCallback extends CentralActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.central_outputs_cab, menu);
            prepareStatusBar();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rechecked each time the action mode is prepared; with both active and inactive
            // outputs selected, both items show.
            menu.findItem(R.id.action_disarm).setVisible(getPresenter().isDisarmEnabled());
            menu.findItem(R.id.action_arm).setVisible(getPresenter().isArmEnabled());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only arm and disarm consume the click and close the action mode; any other item
            // returns false.
            boolean finishActionMode = false;
            switch (item.getItemId()) {
                case R.id.action_arm:
                    getPresenter().onOutputActionClicked(OutputsFragmentPresenter.OutputMode.ARM);
                    finishActionMode = true;
                    break;
                case R.id.action_disarm:
                    getPresenter().onOutputActionClicked(OutputsFragmentPresenter.OutputMode.DISARM);
                    finishActionMode = true;
                    break;
                default:
                    break;
            }
            if (finishActionMode) {
                mode.finish();
            }
            return finishActionMode;
        }
    }

    public static class OutputsFragmentItemView extends RelativeLayout implements Bindable<Output> {

        protected TextView nameViewTV;
        protected SwitchButton isActiveSwitch;
        public OutputsFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Output data) {
            nameViewTV.setText(data.getName());
            // Outputs that cannot be controlled, such as those awaiting a reply to a command, are
            // dimmed to half opacity and disabled.
            nameViewTV.setAlpha(data.controllable ? 1.f : 0.5f);
            // Sets the switch without its animation, so rebinding a recycled row does not animate
            // a state it did not change to.
            isActiveSwitch.setCheckedImmediately(data.active);
            isActiveSwitch.setEnabled(data.controllable);
            setSelected(data.selected);
            setEnabled(data.controllable);
        }
    }

    public static class OutputsRecyclerViewAdapter extends CentralComponentRecyclerViewAdapter<Output, OutputsFragmentItemView> {

        protected CentralActivity context;

        @Override
        protected OutputsFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Built with the held CentralActivity, which stays null if the adapter received
            // another kind of Context.
            return OutputsFragment_.OutputsFragmentItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<OutputsFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }

}
