/*
 * Lets a RecyclerView reorder items by long-press vertical dragging, with swiping off, and
 * forwards each move and the start and end of a drag to a ReorderingAdapter.
 */
package pl.bralelix.gxcontrol.widget;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ReorderItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ReorderingAdapter adapter;

    public ReorderItemTouchHelperCallback(ReorderingAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returns the adapter's answer; true tells ItemTouchHelper the item now sits at the target
        // position.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // super runs first; drag calls onItemMoveStart, idle calls onItemMoveEnd, and any other
        // state is ignored.
        super.onSelectedChanged(viewHolder, actionState);

        if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
            adapter.onItemMoveStart();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE){
            adapter.onItemMoveEnd();
        }
    }

    /**
     * Implemented by the adapter that owns the items; onItemMoveStart and onItemMoveEnd bracket a
     * series of onItemMove calls.
     */
    public interface ReorderingAdapter {
        boolean onItemMove(int sourcePosition, int targetPosition);
        void onItemMoveStart();
        void onItemMoveEnd();
    }
}
