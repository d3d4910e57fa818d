/*
 * Base fragment for central list screens whose rows can be selected to drive an action mode.
 * setupRecyclerView attaches the adapter and a click listener that toggles a component's selected
 * flag. manageActionMode then starts, refreshes or ends the action mode from the presenter's
 * selection count. refreshAdapter replaces the adapter's items and, after the next layout, records
 * where the list ends on screen for getContentEndPosY and asks the activity to update the logo.
 * Ending the action mode clears all selections through the presenter unless the activity is
 * switching pages.
 */
package pl.bralelix.gxcontrol.features.central.fragment.abs;

import android.os.Build;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import nucleus.presenter.Presenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.gxcontrol.widget.DividerItemDecoration;

public abstract class CentralComponentsFragment<T extends CentralComponent, P extends Presenter>
        extends CentralFragment<P> {

    protected User user;

    protected SwipeRefreshLayout swipeRefreshLayout;

    protected RecyclerView recyclerView;

    protected CoordinatorLayout coordinatorLayout;

    protected TextView emptyView;

    private int listEndPosY;

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), OrientationHelper.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(getAdapter());
        getAdapter().setOnItemClickListener((data, itemView, position) -> {
            // A subclass can return false from onItemClick to stop a tap from changing the
            // selection or the action mode; the default accepts every tap.
            if (!onItemClick(data, itemView, position)) return;
            changeSelection(position);
            manageActionMode();
        });
    }

    protected boolean onItemClick(T data, View itemView, int position) {
        return true;
    }

    public void setEmptyViewVisibility(int visibility) {
        if (emptyView != null) {
            // The argument is read as an item count, not a visibility constant: 3 hides the empty
            // view, while 0 or less shows it.
            emptyView.setVisibility(visibility > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setRefreshing(final boolean isRefreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    protected abstract ClickableRecyclerViewAdapter<T, ? extends View> getAdapter();

    protected void changeSelection(int position) {
        // Positions index the visible component list, which must line up with the adapter's items
        // for the right row to be redrawn.
        getVisibleComponentList().get(position).selected = !getVisibleComponentList().get(position).selected;
        getAdapter().notifyItemChanged(position);
    }

    protected abstract List<T> getVisibleComponentList();

    @Override
    public int getContentEndPosY() {
        return listEndPosY;
    }

    public User getUser() {
        return user;
    }

    public int countSelectedComponents() {
        return ((CentralComponentPresenter)getPresenter()).countSelectedComponents();
    }

    public abstract class CentralActionModeCallback implements ActionMode.Callback {

        protected CentralActionModeCallback() {
        }

        protected void prepareStatusBar() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
            }
        }

        void destroyStatusBar() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
            }
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            destroyStatusBar();
            // When the mode ends because the activity is changing pages, the selections are kept;
            // otherwise every selected component is cleared.
            if (!activity.isSwitchingPage()) {
                ((CentralComponentPresenter) getPresenter()).deselectAll();
            }
        }
    }

    public abstract CentralComponentsFragment<T, P>.CentralActionModeCallback getActionModeCallback();

    protected void manageActionMode() {
        // The options menu is rebuilt on every selection change. A first selection starts the
        // action mode, further selections invalidate it, and dropping back to none finishes it.
        getActivity().invalidateOptionsMenu();
        if (countSelectedComponents() > 0 && activity.getActionMode() == null) {
            getActivity().startActionMode(getActionModeCallback());
        } else if (countSelectedComponents() > 0) {
            activity.getActionMode().invalidate();
        } else if (activity.getActionMode() != null) {
            activity.getActionMode().finish();
        }
    }

    public void refreshAdapter(final List<T> data) {
        getAdapter().clear();
        getAdapter().addAll(data);
        getAdapter().notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener waits for a layout pass in which the list has a size, then
                    // removes itself so the end position is measured once per refresh.
                    if (recyclerView != null && recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0) {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int[] recyclerViewPos = new int[2];
                        recyclerView.getLocationInWindow(recyclerViewPos);
                        int itemCount = getAdapter().getItemCount();
                        int cellHeight = itemCount > 0 ? recyclerView.getChildAt(0).getHeight() : 0;
                        // Every row is taken to be as tall as the first child. A list whose top
                        // sits at window y 200 with 5 rows of 120 ends at 800, and an empty list
                        // ends at its top.
                        listEndPosY = recyclerViewPos[1] + itemCount * cellHeight;
                        activity.updateLogoVisibilityOnCurrentPage();
                    }
                }
            });
        }
    }

    public static abstract class CentralComponentRecyclerViewAdapter<C extends CentralComponent, V extends View & Bindable<C>> extends ClickableRecyclerViewAdapter<C, V> {
        public CentralComponentRecyclerViewAdapter() {
            super();
            setHasStableIds(true);
        }

        /**
         * Stable ids come from each component's number, so numbers must be unique within one list.
         */
        @Override
        public long getItemId(int position) {
            return getItems().get(position).number;
        }
    }
}
