/*
 * Subclass of InputsFragment that fills its fields through the AndroidAnnotations notifier
 * mechanism. onCreate registers the fragment as listener on its own OnViewChangedNotifier and sets
 * prefs, the adapter and the user argument; onViewCreated fires the notifier, and onViewChanged
 * then finds the views in contentView_ and calls setupRecyclerView. Four view-updating methods are
 * rerouted through UiThreadExecutor so callers such as the presenter's EventBus handlers reach the
 * views on the main thread. Nested classes add a builder that stores the User argument, an item
 * view that inflates its layout once, and an adapter that receives the CentralActivity.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.model.Input;
import pl.bralelix.gxcontrol.features.central.model.User;

public final class InputsFragment_
        extends InputsFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Key the builder writes and injectFragmentArguments_ reads.
     */
    public static final String USER_ARG = "user";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    /**
     * Backs getBean and putBean; keyed by class, so a second putBean for the same class replaces
     * the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this fragment's notifier makes the registration inside init_ land on it; the
        // previous notifier is restored so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so prefs, adapter and user are already set when the base
        // class starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, since contentView_ is null
        // then.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback layout when the superclass supplies no view; the container is not attached
            // to here, because the fragment manager adds the view itself.
            contentView_ = inflater.inflate(R.layout.v_recycler_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references keeps the destroyed hierarchy from being held; later lookups
        // return null until a new view is created.
        contentView_ = null;
        recyclerView = null;
        swipeRefreshLayout = null;
        coordinatorLayout = null;
        emptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Built with the activity; the adapter's init_ only fills its context field when that
        // activity is a CentralActivity.
        this.adapter = InputsRecyclerViewAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that contentView_ is set, so the lookups succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast; null when nothing was stored for that class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the layout lacks that id; setupRecyclerView runs only after
        // all four fields are assigned.
        this.recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
        this.swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
        this.coordinatorLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout);
        this.emptyView = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);

        setupRecyclerView();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Arguments may be absent when the fragment is created without the builder; user then
        // keeps its previous value.
        if (args != null) {
            if (args.containsKey(USER_ARG)) {
                user = (User) args.getSerializable(USER_ARG);
            }
        }
    }

    @Override
    public void setEmptyViewVisibility(final int visibility) {
        // Posted with an empty id and zero delay; the qualified super call reaches
        // InputsFragment's implementation rather than this override.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                InputsFragment_.super.setEmptyViewVisibility(visibility);
            }


        }, 0L);
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        // Same rerouting as setEmptyViewVisibility, so the presenter can toggle the spinner from a
        // bus handler.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                InputsFragment_.super.setRefreshing(refreshing);
            }


        }, 0L);
    }

    @Override
    public void refreshAdapter(final List<Input> components) {
        // The list is captured by reference, so the adapter sees its contents as they are when the
        // task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                InputsFragment_.super.refreshAdapter(components);
            }


        }, 0L);
    }

    @Override
    public void updateActionMode() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                InputsFragment_.super.updateActionMode();
            }


        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, InputsFragment> {


        @Override
        public InputsFragment build() {
            // Returns this subclass so that all the field filling runs on the new fragment.
            InputsFragment_ fragment_ = new InputsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ user(User user) {
            // Stored as Serializable, so User must be Serializable for the fragment arguments to
            // be saved.
            args.putSerializable(USER_ARG, user);
            return this;
        }
    }

    public static final class InputsFragmentItemView_
            extends InputsFragmentItemView
            implements HasViews, OnViewChangedListener {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Keeps the layout from being inflated twice when both build and the framework call
         * onFinishInflate.
         */
        private boolean alreadyInflated_ = false;

        public InputsFragmentItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * The view is constructed in code rather than inflated from XML, so onFinishInflate is
         * called here to inflate the layout and bind the fields.
         */
        public static InputsFragmentItemView build(Context context) {
            InputsFragmentItemView_ instance = new InputsFragmentItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Inflated into this view, so findViewById in internalFindViewById finds the
                // children.
                inflate(getContext(), R.layout.i_central_inputs, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Same notifier swap as the fragment's onCreate, scoped to this view's own notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return (T) findViewById(id);
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            this.nameViewTV = (TextView) hasViews.internalFindViewById(R.id.name);
            this.stateViewIV = (ImageView) hasViews.internalFindViewById(android.R.id.icon1);
            this.coefficientTV = (TextView) hasViews.internalFindViewById(R.id.coefficient);
        }
    }

    public static final class InputsRecyclerViewAdapter_
            extends InputsRecyclerViewAdapter {

        private Context context_;
        private Object rootFragment_;

        private InputsRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        private InputsRecyclerViewAdapter_(Context context, Object rootFragment) {
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static InputsRecyclerViewAdapter_ getInstance_(Context context) {
            return new InputsRecyclerViewAdapter_(context);
        }

        public static InputsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new InputsRecyclerViewAdapter_(context, rootFragment);
        }

        private void init_() {
            // With any other Context the context field stays unset and only a warning is logged.
            if (context_ instanceof CentralActivity) {
                this.context = ((CentralActivity) context_);
            } else {
                Log.w("InputsRecyclerViewAdapt", ("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext CentralActivity won't be populated");
            }
        }

        /**
         * Replaces the root context and injects it again.
         */
        public void rebind(Context context) {
            // Repeats the CentralActivity check against the new context.
            context_ = context;
            init_();
        }

    }
}
