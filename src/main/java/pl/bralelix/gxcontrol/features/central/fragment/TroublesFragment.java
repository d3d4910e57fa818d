/*
 * Screen listing the central's troubles, driven by TroublesFragmentPresenter, which pushes the
 * list, the refresh state and menu updates into it. refreshAdapter replaces the adapter contents
 * and then waits for a layout pass to estimate where the list ends on screen, stores that for
 * getContentEndPosY and asks the activity to update its logo visibility. The clear-troubles menu
 * action shows only when the presenter reports a memory trouble and no refresh is running. Rows
 * show the trouble name with repeated spaces collapsed and an icon picked from the trouble and SIM
 * flags.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.gxcontrol.features.central.model.Trouble;
import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.gxcontrol.widget.DividerItemDecoration;
import pl.bralelix.gxcontrol.widget.SingleViewHolder;

/**
 * View that represents troubles screen
 */
@RequiresPresenter(TroublesFragmentPresenter.class)
public class TroublesFragment extends CentralFragment<TroublesFragmentPresenter> {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected TextView emptyViewTV;
    protected TroublesRecyclerViewAdapter adapter;
    protected MenuItem clearTroublesAction;
    protected User user;
    /**
     * Window Y of the estimated bottom of the list, set in refreshAdapter's layout listener; 0
     * until first measured.
     */
    private int listEndPosY;
    protected Prefs_ prefs ;

    public TroublesFragment() {
    }

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Tells RecyclerView that content changes do not resize the view, so item updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    protected void setupEmptyListView() {
        emptyViewTV.setText(R.string.empty_troubles);
    }

    public void setRefreshing(boolean refreshing) {
        // The view may not be bound yet or already destroyed.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean clearTroubleVisible = getPresenter().isClearTroubleVisible();
        // A running refresh overrides the presenter's answer, so clearing cannot be started twice
        // during a spinner.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            // hide any action while refreshing
            clearTroubleVisible = false;
        }

        clearTroublesAction.setVisible(clearTroubleVisible);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getContentEndPosY() {
        return listEndPosY;
    }

    protected void onClearTroublesAction() {
        getPresenter().clearTroubles();
        // Invalidating reruns onCreateOptionsMenu; since clearTroubles has just turned the spinner
        // on, the action is then hidden.
        getActivity().invalidateOptionsMenu();
    }

    public void refreshAdapter(List<Trouble> troubles) {
        // A null list leaves the current contents and empty view unchanged.
        if (troubles == null) {
            return;
        }

        adapter.clear();
        adapter.addAll(troubles);
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            // Row heights and positions are known only after layout, so the end position is
            // computed in a global layout callback.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (recyclerView != null) {
                        if(recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0){
                            // Removed only after a layout with nonzero size, so zero-size passes
                            // keep waiting and the calculation runs once per registration.
                            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            int endPos[] = new int[2];
                            recyclerView.getLocationInWindow(endPos);

                            int itemsCount = adapter.getItemCount();
                            // Assumes every row has the first child's height and counts all
                            // adapter items, not only visible ones; list top at y=200, rows 120
                            // high and 5 items give 200 + 600 = 800.
                            int viewHeight = (itemsCount > 0) ? recyclerView.getChildAt(0).getHeight() : 0;
                            listEndPosY = endPos[1] + (viewHeight * itemsCount);

                            activity.updateLogoVisibilityOnCurrentPage();
                        }
                    }
                }
            });
        }
        if (emptyViewTV != null){
            // The empty message shows only for an empty list.
            emptyViewTV.setVisibility(troubles.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateClearTroublesVisibility() {
        // Without the menu item there is nothing to update.
        if (clearTroublesAction != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    public static class TroublesFragmentItemView extends RelativeLayout implements Bindable<Trouble> {
        protected TextView textTV;
        protected ImageView iconIV;

        public TroublesFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Trouble trouble) {
            // Trims the ends and collapses runs of spaces, so "  Low   battery " becomes "Low
            // battery".
            String troubleName = trouble.getName().trim().replaceAll(" +", " ");
            textTV.setText(troubleName);
            iconIV.setImageResource(getIcon(trouble));
        }

        private int getIcon(Trouble trouble) {
            int resId;
            // A nonzero trouble value picks the high icons, zero the low ones; when both SIM flags
            // are set, the SIM 1 icon wins.
            if (trouble.getTrouble() != 0) {
                if (trouble.isSim1CME() || trouble.isSim2CME()) {
                    resId = trouble.isSim1CME() ? R.drawable.trouble_high_sim1_yellow_36dp : R.drawable.trouble_high_sim2_yellow_36dp;
                } else {
                    resId = R.drawable.trouble_high_yellow_36dp;
                }
            } else {
                if (trouble.isSim1CME() || trouble.isSim2CME()) {
                    resId = trouble.isSim1CME() ? R.drawable.trouble_low_sim1_yellow_36dp : R.drawable.trouble_low_sim2_yellow_36dp;

                } else {
                    resId = R.drawable.trouble_low_yellow_36dp;
                }
            }

            return resId;
        }
    }

    public static class TroublesRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Trouble, TroublesFragmentItemView> {
        protected CentralActivity context;

        @Override
        protected TroublesFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Rows are built with the activity held in the context field.
            return TroublesFragment_.TroublesFragmentItemView_.build(context);
        }
        @Override
        public void onBindViewHolder(SingleViewHolder<TroublesFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }
}
