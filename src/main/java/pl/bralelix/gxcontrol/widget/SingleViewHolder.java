package pl.bralelix.gxcontrol.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one item view and returns it typed as V, so callers need no cast of itemView.
 */
public class SingleViewHolder<V extends View> extends RecyclerView.ViewHolder {

    private final V view;

    public SingleViewHolder(V itemView) {
        super(itemView);
        this.view = itemView;
    }

    public V getView() {
        return view;
    }
}
