/*
 * Subclass of OutputsFragment that wires in its dependencies and views and moves UI updates onto
 * the main thread. onCreate makes this instance's notifier current while init_ registers the
 * fragment as a view-change listener, builds Prefs_, reads the User argument and creates the
 * adapter. After onCreateView returns the parent's view (or the v_recycler_view fallback),
 * onViewCreated fires the notifier, which looks up the list, refresh layout, coordinator and empty
 * text by id and then calls setupRecyclerView. onDestroyView drops those references again. The
 * nested builder creates fragments carrying the user argument, and the nested item view inflates
 * its row layout once before binding its name and switch.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kyleduo.switchbutton.SwitchButton;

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
import pl.bralelix.gxcontrol.features.central.model.Output;
import pl.bralelix.gxcontrol.features.central.model.User;

public final class OutputsFragment_
    extends OutputsFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle key that the builder's user() writes and injectFragmentArguments_ reads back.
     */
    public final static String USER_ARG = "user";
    /**
     * Root view from onCreateView; it is null before inflation and after onDestroyView, and then
     * internalFindViewById returns null.
     */
    private View contentView_;
    /**
     * Collects the listeners registered during onCreate and is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean, keyed by class; a second putBean with the same class replaces the
     * earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current lets registerOnViewChangedListener inside init_ attach to
        // it; restoring the previous one stops later objects from registering here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs, user and adapter are already assigned when the
        // parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null instead of failing when no view exists yet.
        return ((contentView_ == null)?(null):contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes precedence, and the layout is inflated only when it returns
        // null; attachToRoot is false because the fragment framework adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.v_recycler_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the old view hierarchy be released while the fragment instance lives
        // on.
        contentView_ = null;
        swipeRefreshLayout = null;
        emptyView = null;
        coordinatorLayout = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter gets the activity as context and this fragment as root; its init_ fills its
        // typed context only if the activity is a CentralActivity.
        adapter = OutputsRecyclerViewAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated, when contentView_ is set, so the id lookups in
        // onViewChanged can find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OutputsFragment_.FragmentBuilder_ builder() {
        return new OutputsFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; a class that was never put returns null.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the inflated layout leaves its field null.
        recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
        coordinatorLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout);
        emptyView = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);
        // Called only after all four fields are assigned.
        setupRecyclerView();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(USER_ARG)) {
                user = ((User) args.getSerializable(USER_ARG));
            }
        }
    }

    @Override
    public void setEmptyViewVisibility(final int emptyViewVisibility) {
        // Passes the parent's call to UiThreadExecutor with an empty id and zero delay, so callers
        // on background threads can update views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Qualified super calls OutputsFragment's implementation, not this override, which
                // would loop forever.
                OutputsFragment_.super.setEmptyViewVisibility(emptyViewVisibility);
            }

        }
        , 0);
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OutputsFragment_.super.setRefreshing(refreshing);
            }

        }
        , 0);
    }

    @Override
    public void refreshAdapter(final List<Output> outputs) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The list reference is captured, so the parent method sees any change made to
                // that list before the task runs.
                OutputsFragment_.super.refreshAdapter(outputs);
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OutputsFragment_.FragmentBuilder_, OutputsFragment>
    {


        @Override
        public OutputsFragment build() {
            // Builds the concrete subclass so argument injection and view binding happen; args is
            // the builder's bundle.
            OutputsFragment_ fragment_ = new OutputsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OutputsFragment_.FragmentBuilder_ user(User user) {
            // Stored as Serializable and cast back to User in injectFragmentArguments_.
            args.putSerializable(USER_ARG, user);
            return this;
        }

    }

    public static final class OutputsFragmentItemView_
        extends OutputsFragmentItemView
        implements HasViews, OnViewChangedListener
    {

        /**
         * Guards against inflating and binding twice, since both build() and the framework can
         * call onFinishInflate.
         */
        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public OutputsFragmentItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * A view created in code is not inflated from XML, so build triggers onFinishInflate
         * itself to inflate and bind.
         */
        public static OutputsFragment.OutputsFragmentItemView build(Context context) {
            OutputsFragmentItemView_ instance = new OutputsFragmentItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Adds the i_central_outputs children to this view, then the notifier binds the
                // name and switch fields from them.
                inflate(getContext(), R.layout.i_central_outputs, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Same notifier swap as the fragment's onCreate, so only this view's notifier receives
            // the registration.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends View> T internalFindViewById(int id) {
            // Searches this view's own hierarchy.
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            nameViewTV = (TextView) hasViews.internalFindViewById(R.id.name);
            isActiveSwitch = (SwitchButton) hasViews.internalFindViewById(R.id.switchWidget);
        }

    }

    public static final class OutputsRecyclerViewAdapter_
        extends OutputsRecyclerViewAdapter
    {

        /**
         * Raw context; init_ copies it into the inherited typed field only when it is a
         * CentralActivity.
         */
        private Context context_;
        private Object rootFragment_;

        private OutputsRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        private OutputsRecyclerViewAdapter_(Context context, Object rootFragment) {
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static OutputsRecyclerViewAdapter_ getInstance_(Context context) {
            return new OutputsRecyclerViewAdapter_(context);
        }

        public static OutputsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new OutputsRecyclerViewAdapter_(context, rootFragment);
        }

        private void init_() {
            // When the check fails, only a warning is logged and the typed field keeps its
            // previous value, null on first construction.
            if (context_ instanceof CentralActivity) {
                context = ((CentralActivity) context_);
            } else {
                Log.w("OutputsRecyclerViewAdap", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext CentralActivity won't be populated"));
            }
        }

        /**
         * Swaps the context and re-runs the CentralActivity check.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

}
