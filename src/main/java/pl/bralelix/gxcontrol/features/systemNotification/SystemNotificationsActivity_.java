/*
 * Extends the notifications screen so that its fields are filled in, its views are set up and its
 * state is kept across restarts. onCreate registers the activity on its own OnViewChangedNotifier,
 * sets the preferences and adapter, and restores saved state. After that, setContentView fires
 * onViewChanged, which finds the views and runs the setup methods. Nested classes build launch
 * intents, inflate list item views and attach the adapter to this activity. setTopRefreshing is
 * moved onto the UI thread.
 */
package pl.bralelix.gxcontrol.features.systemNotification;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;

public final class SystemNotificationsActivity_ extends SystemNotificationsActivity implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Notifier owned by this activity; onViewChanged is registered on it in init_ and fired after
	 * each setContentView.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Class-keyed bean store; a second put for the same class replaces the first, and getBean
	 * returns null for a class never put.
	 */
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this activity's notifier so that the registration inside init_ lands on it; the
		// previous notifier is put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		// Runs after init_ has registered the listener, so the view fields are bound here; until
		// this line they are still null, including during super.onCreate.
		setContentView(R.layout.a_system_notifications);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		// The adapter is given no root fragment, and because this activity is a
		// SystemNotificationsActivity_, the adapter's context field is set to it.
		prefs = new Prefs_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		adapter = SystemNotificationsRecyclerViewAdapter_.getInstance_(this, null);
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	/**
	 * Looks up each view by id in the inflated layout, then runs the setup steps, which can rely
	 * on those fields being assigned. A view id missing from the layout leaves its field null.
	 */
	public void onViewChanged(HasViews hasViews) {
		toolbar = hasViews.internalFindViewById(R.id.toolbar);
		recyclerView = hasViews.internalFindViewById(android.R.id.list);
		upActionButton = hasViews.internalFindViewById(R.id.fab_up);
		swipeRefreshLayout = hasViews.internalFindViewById(R.id.srl);
		emptyViewTV = hasViews.internalFindViewById(R.id.tv_empty_list);
		setupViews();
		setupToolbar();
		setupEmptyListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in restoreSavedInstanceState_.
		outState.putInt("failedAttempts", failedAttempts);
		outState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
	}

	/**
	 * A null bundle means a first launch, so the fields keep their defaults. A bundle without
	 * these keys gives 0 and false.
	 */
	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		failedAttempts = savedInstanceState.getInt("failedAttempts");
		isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
	}

	@Override
	public void setTopRefreshing(final boolean refreshing) {
		// Hands the call to UiThreadExecutor with no delay, so the superclass method runs on the
		// UI thread whichever thread the caller is on.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SystemNotificationsActivity_.super.setTopRefreshing(refreshing);
			}
		}, 0L);
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

		private Fragment fragment_;
		private androidx.fragment.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, SystemNotificationsActivity_.class);
		}

		/**
		 * Uses the fragment's activity as the context and keeps the fragment, so the result is
		 * sent back to that fragment.
		 */
		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), SystemNotificationsActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), SystemNotificationsActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (fragment_ != null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}
	}

	public static final class SystemNotifItemView_ extends SystemNotifItemView
			implements HasViews, OnViewChangedListener {

		/**
		 * Guards against inflating twice, since build calls onFinishInflate by hand and the
		 * framework may call it again.
		 */
		private boolean alreadyInflated_ = false;

		private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

		public SystemNotifItemView_(Context context) {
			super(context);
			init_();
		}

		/**
		 * A view made in code never goes through XML inflation, so onFinishInflate is called here
		 * to inflate the item layout and bind its text views.
		 */
		public static SystemNotifItemView build(Context context) {
			SystemNotifItemView_ instance = new SystemNotifItemView_(context);
			instance.onFinishInflate();
			return instance;
		}

		@Override
		public void onFinishInflate() {
			if (!alreadyInflated_) {
				alreadyInflated_ = true;
				inflate(getContext(), R.layout.i_system_notification, this);
				onViewChangedNotifier_.notifyViewChanged(this);
			}
			super.onFinishInflate();
		}

		private void init_() {
			// Same swap-and-restore as the activity's onCreate, so that only this view's notifier
			// gets the registration.
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
			OnViewChangedNotifier.registerOnViewChangedListener(this);
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}

		@SuppressWarnings("unchecked")
		public <T extends View> T internalFindViewById(int id) {
			return (T) findViewById(id);
		}

		public void onViewChanged(HasViews hasViews) {
			titleTV = hasViews.internalFindViewById(R.id.tv_title);
			titleFullTV = hasViews.internalFindViewById(R.id.tv_title_full);
			textTV = hasViews.internalFindViewById(R.id.tv_text);
			fullTextTV = hasViews.internalFindViewById(R.id.tv_text_full);
			dateTV = hasViews.internalFindViewById(R.id.tv_date);
		}
	}

	public static final class SystemNotificationsRecyclerViewAdapter_ extends SystemNotificationsRecyclerViewAdapter {

		private Context rootContext_;
		private Object rootFragment_;

		private SystemNotificationsRecyclerViewAdapter_(Context context) {
			rootContext_ = context;
			init_();
		}

		private SystemNotificationsRecyclerViewAdapter_(Context context, Object rootFragment) {
			rootContext_ = context;
			rootFragment_ = rootFragment;
			init_();
		}

		public static SystemNotificationsRecyclerViewAdapter_ getInstance_(Context context) {
			return new SystemNotificationsRecyclerViewAdapter_(context);
		}

		public static SystemNotificationsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
			return new SystemNotificationsRecyclerViewAdapter_(context, rootFragment);
		}

		private void init_() {
			// The context field is set only when the root context is this activity subclass. For
			// any other context it keeps its previous value and a warning is logged.
			if (rootContext_ instanceof SystemNotificationsActivity_) {
				context = ((SystemNotificationsActivity_) rootContext_);
			} else {
				Log.w("SystemNotificationsRecy", "Due to Context class " + rootContext_.getClass().getSimpleName() + ", the @RootContext SystemNotificationsActivity_ won't be populated");
			}
		}

		/**
		 * Points the adapter at a new context and runs the same check again, for example after the
		 * activity is recreated.
		 */
		public void rebind(Context context) {
			rootContext_ = context;
			init_();
		}
	}
}
