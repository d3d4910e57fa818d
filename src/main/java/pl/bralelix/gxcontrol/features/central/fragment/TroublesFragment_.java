/*
 * Wires a troubles list screen onto TroublesFragment by injecting preferences, the user argument,
 * the list adapter and view references, and by forwarding some calls to the UI thread. In
 * onCreate, init_ registers the fragment with a notifier that is current only during that call.
 * onCreateView keeps or inflates the content view, and onViewCreated fires the notifier. Its
 * onViewChanged callback then looks up the views and sets up the list and empty view.
 * FragmentBuilder_ stores a User in the arguments that onCreate reads back, and the nested adapter
 * and item view classes wire their own context or child views the same way.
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
import android.widget.ImageView;
import android.widget.TextView;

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
import pl.bralelix.gxcontrol.features.central.model.Trouble;
import pl.bralelix.gxcontrol.features.central.model.User;

public final class TroublesFragment_
    extends TroublesFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    public final static String USER_ARG = "user";

    /**
     * Collects this fragment's view-change listeners; it fires once per onViewCreated, so the view
     * lookups repeat whenever the view is recreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is made current while init_ runs so the registration inside it
        // lands here, and the previous notifier is put back afterwards so later registrations
        // elsewhere are not captured.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so prefs, user, adapter and the options-menu flag are
        // already set when the superclass onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for every id before onCreateView has run and after onDestroyView has
        // cleared the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A view from the superclass wins; f_central_list is inflated only when the superclass
        // returns null, and it is not attached to the container here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_central_list, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the content view and the looked-up views so no reference to the destroyed
        // hierarchy remains; they are looked up again on the next onViewCreated.
        contentView_ = null;
        emptyViewTV = null;
        recyclerView = null;
        swipeRefreshLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // getActivity() is the attached activity during onCreate; the adapter takes it as its
        // context only when it is a CentralActivity.
        adapter = TroublesRecyclerViewAdapter_.getInstance_(getActivity(), this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Returns null for a class that was never put; putBean replaces any earlier bean of the same
     * class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T_ extends Object> T_ getBean(Class<T_> beanClass) {
        return ((T_) beans_.get(beanClass));
    }

    @Override
    public <T_ extends Object> void putBean(Class<T_> beanClass, T_ bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views come from contentView_ through internalFindViewById, and setupRecyclerView and
        // setupEmptyListView run only after all three fields are assigned.
        emptyViewTV = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
        setupRecyclerView();
        setupEmptyListView();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments or no user entry, the user field keeps whatever value it already had.
        if (args!= null) {
            if (args.containsKey(USER_ARG)) {
                user = ((User) args.getSerializable(USER_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.central_troubles_actions, menu);
        // Keeps the clear-troubles item so its visibility can be changed later; the field stays
        // unset until the menu is first created.
        clearTroublesAction = menu.findItem(R.id.action_clear_troubles);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear-troubles item is consumed here; every other item goes to the superclass.
        if (item.getItemId()== R.id.action_clear_troubles) {
            onClearTroublesAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setRefreshing(final boolean isRefreshing) {
        // UiThreadExecutor runs the superclass method on the main thread with no delay, so callers
        // on other threads can change the refresh state; refreshAdapter and
        // updateClearTroublesVisibility below are forwarded the same way.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.setRefreshing(isRefreshing);
            }
        }, 0L);
    }

    @Override
    public void refreshAdapter(final List<Trouble> data) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.refreshAdapter(data);
            }
        }, 0L);
    }

    @Override
    protected void updateClearTroublesVisibility() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.updateClearTroublesVisibility();
            }
        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TroublesFragment>
    {


        @Override
        public TroublesFragment build() {
            // Builds the subclass rather than TroublesFragment so the argument and view wiring
            // above takes effect. For example, builder().user(u).build() yields a fragment whose
            // onCreate reads u back from USER_ARG.
            TroublesFragment_ fragment_ = new TroublesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ user(User user) {
            args.putSerializable(USER_ARG, user);
            return this;
        }

    }

    public static final class TroublesRecyclerViewAdapter_
        extends TroublesFragment.TroublesRecyclerViewAdapter
    {

        private Context context_;
        private Object rootFragment_;

        private TroublesRecyclerViewAdapter_(Context context) {
            super();
            context_ = context;
            init_();
        }

        private TroublesRecyclerViewAdapter_(Context context, Object rootFragment) {
            super();
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static TroublesRecyclerViewAdapter_ getInstance_(Context context) {
            return new TroublesRecyclerViewAdapter_(context);
        }

        public static TroublesRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new TroublesRecyclerViewAdapter_(context, rootFragment);
        }

        public void rebind(Context context) {
            context_ = context;
            init_();
        }

        private void init_() {
            // Only a CentralActivity is assigned to the inherited context field; any other Context
            // leaves that field unchanged and logs a warning, and rebind repeats the same check
            // for a new Context.
            if (context_ instanceof CentralActivity) {
                this.context = ((CentralActivity) context_);
            } else {
                Log.w("TroublesRecyclerViewAda", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext CentralActivity won't be populated"));
            }
        }

    }

    public static final class TroublesFragmentItemView_
        extends TroublesFragment.TroublesFragmentItemView
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        private boolean alreadyInflated_ = false;

        public TroublesFragmentItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * A view built in code gets no onFinishInflate from the framework, so build calls it
         * directly to inflate the item layout and bind its child views.
         */
        public static TroublesFragment.TroublesFragmentItemView build(Context context) {
            TroublesFragmentItemView_ instance = new TroublesFragmentItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            // The flag keeps i_central_troubles from being inflated twice when onFinishInflate is
            // called more than once.
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_central_troubles, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // This is the same notifier swap as in the fragment: registration goes to this view's
            // own notifier, which onFinishInflate fires once the layout is inflated.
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
            textTV = hasViews.internalFindViewById(android.R.id.text1);
            iconIV = hasViews.internalFindViewById(android.R.id.icon1);
        }

    }

}
