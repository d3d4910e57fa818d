/*
 * Keeps its rows' data in one list that callers change through clear, add and addAll, and binds
 * each row by position from it. None of these methods notifies observers, so a change needs a
 * notify call before the rows update.
 */
package pl.bralelix.gxcontrol.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for lists whose rows are single views that bind one item each; a click on a row is
 * reported with its item.
 */
public abstract class ClickableRecyclerViewAdapter<T, V extends View & Bindable<T>> extends RecyclerView.Adapter<SingleViewHolder<V>> {

    public interface OnItemClickListener<T> {
        void onItemClick(T data, View itemView, int position);
    }

    private final List<T> items = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public SingleViewHolder<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        V view = onCreateItemView(parent, viewType);
        // Whatever params the subclass gave the view, each row fills the list's width and wraps
        // its content's height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SingleViewHolder<>(view);
    }

    @Override
    public void onBindViewHolder(SingleViewHolder<V> holder, int position) {
        T item = items.get(position);
        holder.getView().bind(item);
        // The item is captured at bind time, but the position is read at click time, so it follows
        // the holder after moves and can be NO_POSITION (-1) during a removal.
        holder.getView().setOnClickListener(v -> {
            // The field is read on each click, so a listener set or cleared after binding still
            // applies.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item, v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list rather than a copy, so edits to it change the adapter's data.
     */
    public List<T> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }

    public void addAll(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void add(T item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
