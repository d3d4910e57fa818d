/*
 * Subclass of EventsFragment that builds and binds its views. onCreate makes its own notifier
 * current and runs init_, which sets prefs, registers for binding, creates the adapter and enables
 * the options menu; it then restores the previous notifier. onCreateView keeps the root view.
 * onViewCreated fires the notifier, so onViewChanged binds four views and sets up the empty view
 * and the list, and onDestroyView drops those references again. Menu clicks and the presenter's
 * view updates arrive here, with the updates posted to the UI thread. The nested classes build the
 * fragment with its arguments, give the adapter its activity and inflate each row layout once.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.model.EventDetail;

/**
 * AndroidAnnotations subclass: inflates f_events, binds the views, injects prefs and the adapter,
 * wires the options menu and runs the view updates on the UI thread.
 */
public final class EventsFragment_
    extends EventsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView.
     * internalFindViewById searches only inside it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            // Lookups before a view exists, or after it is destroyed, yield null instead of
            // failing.
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // A null from the superclass means it left the layout to this class. attachToRoot is
            // false because the fragment framework adds the view to the container itself.
            contentView_ = inflater.inflate(R.layout.f_events, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the views lets the destroyed tree be collected. A null recyclerView is also
        // what the posted tasks below test to skip work on a view that is gone.
        contentView_ = null;
        emptyViewTV = null;
        recyclerView = null;
        upActionButton = null;
        swipeRefreshLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A new adapter is made on every onCreate, with the hosting activity as its context.
        adapter = EventsRecyclerViewAdapter_.getInstance_(getActivity(), this);
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the superclass has handled the new view, so the bindings come from the view
        // that onCreateView returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No casts are needed on these two, because the return type is inferred from the field
        // types.
        emptyViewTV = hasViews.internalFindViewById(R.id.tv_empty);
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        upActionButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.up_actionbutton);
        swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeRefreshLayout);
        setupEmptyListView();
        setupRecyclerView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's items are inflated into the menu before the superclass sees it.
        inflater.inflate(R.menu.central_events, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            onFilterAction();
            // Returning true marks the item as handled. Ids that match neither branch fall through
            // to the superclass.
            return true;
        }
        if (item.getItemId() == R.id.action_send) {
            onSendAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshAdapter(final List<EventDetail> events, final List<Integer> filters) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The task runs later, so the view may have been destroyed in between; a null
                // recyclerView skips the update.
                if (recyclerView != null) {
                    EventsFragment_.super.refreshAdapter(events, filters);
                }
            }
        }, 0L);
    }

    @Override
    public void setTopRefreshing(final boolean refreshing) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventsFragment_.super.setTopRefreshing(refreshing);
            }
        }, 0L);
    }

    @Override
    public void setBottomRefreshing(final boolean refreshing) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    EventsFragment_.super.setBottomRefreshing(refreshing);
                }
            }
        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, EventsFragment>
    {

        @Override
        public EventsFragment build() {
            EventsFragment_ fragment_ = new EventsFragment_();
            // args is the Bundle filled through the builder. Returning the generated subclass
            // makes sure its injection and binding run.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    public static final class EventsRecyclerViewAdapter_
        extends EventsFragment.EventsRecyclerViewAdapter
    {

        private final Context context_;

        /**
         * Private, so instances come only from getInstance_.
         */
        private EventsRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        public static EventsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            // A new adapter is returned on each call.
            return new EventsRecyclerViewAdapter_(context);
        }

        private void init_() {
            if (context_ instanceof CentralActivity) {
                // The field is set only when the context is a CentralActivity. Any other host
                // leaves it null and logs a warning.
                this.context = ((CentralActivity) context_);
            } else {
                Log.w("EventsRecyclerViewAdapt", ("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext CentralActivity won't be populated");
            }
        }
    }

    public static final class EventDetailsItemView_
        extends EventsFragment.EventDetailsItemView
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Guards against inflating twice: build calls onFinishInflate by hand, and inflation from
         * XML would call it as well.
         */
        private boolean alreadyInflated_ = false;

        public EventDetailsItemView_(Context context) {
            super(context);
            init_();
        }

        public static EventsFragment.EventItemView build(Context context) {
            EventDetailsItemView_ instance = new EventDetailsItemView_(context);
            // The view is made in code rather than from XML, so onFinishInflate is called here to
            // inflate the row layout and bind its views.
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Inflates with this view as the parent, so the layout's children are added to it;
                // the notifier then binds the fields.
                inflate(getContext(), R.layout.i_central_events, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // The notifier is swapped in only for the registration, which ties this view to its
            // own notifier and leaves the current one as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // Unchecked cast; the caller's target type decides T.
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            iconIV = (ImageView) hasViews.internalFindViewById(R.id.v_colorlabel);
            titleTV = (TextView) hasViews.internalFindViewById(R.id.tv_name);
            dateTV = (TextView) hasViews.internalFindViewById(R.id.tv_date);
            viewLL = (LinearLayout) hasViews.internalFindViewById(R.id.ll_root);
        }
    }

    public static final class EventFooterItemView_
        extends EventsFragment.EventFooterItemView
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        private boolean alreadyInflated_ = false;

        public EventFooterItemView_(Context context) {
            super(context);
            init_();
        }

        public static EventsFragment.EventItemView build(Context context) {
            EventFooterItemView_ instance = new EventFooterItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Same once-only inflation as the details row, here with the footer layout that
                // holds the bottom progress views.
                inflate(getContext(), R.layout.i_central_events_footer, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            bottomProgressView = (ProgressBar) hasViews.internalFindViewById(R.id.bottom_progress_bar_view);
            // the same view that EventsFragment.setBottomRefreshing looks up
            bottomProgresslayout = (FrameLayout) hasViews.internalFindViewById(R.id.bottom_progress_layout);
        }
    }
}
