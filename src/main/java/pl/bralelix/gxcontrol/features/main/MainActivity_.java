/*
 * Extends MainActivity and fills in its fields and views. In onCreate it installs its own
 * OnViewChangedNotifier and runs init_ before super.onCreate; init_ sets up prefs, the adapter,
 * the intent extras and saved state. It then restores the previous notifier and sets the a_main
 * layout. Each setContentView override fires the notifier, which calls onViewChanged to look up
 * views, attach click listeners and call setupViews. IntentBuilder_ writes the three extras that
 * injectExtras_ reads back. CentralViewAdapter_ and CentralItemView_ do the same context and view
 * wiring for the list adapter and its rows.
 */
package pl.bralelix.gxcontrol.features.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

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
import pl.bralelix.gxcontrol.features.managment.qr.QrExportDialog;
import pl.bralelix.gxcontrol.widget.RaisedButton;

public final class MainActivity_
  extends MainActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Extra keys. injectExtras_ and IntentBuilder_ use the same strings literally, so any change
   * here must be made there too.
   */
  public final static String EXIT_APP_EXTRA = "exitApp";

  public final static String IMEI_OR_MAC_EXTRA = "imeiOrMac";

  public final static String INITIAL_NAVIGATION_REQUIRED_EXTRA = "initialNavigationRequired";
  /**
   * This activity registers itself with this notifier during onCreate; the notifier calls
   * onViewChanged whenever a content view is set.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Beans keyed by class for getBean and putBean; getBean returns null for a class that was never
   * put.
   */
  private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?>, Object>());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static notifier is swapped in only around init_ and super.onCreate. That way
    // registerOnViewChangedListener in init_ attaches this activity to onViewChangedNotifier_
    // rather than to whichever notifier was current; the old one is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so prefs, the adapter, the extras and the saved state are
    // already set when MainActivity.onCreate reads them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This runs after the previous notifier is restored, but the setContentView override still
    // fires onViewChangedNotifier_, which binds the views.
    setContentView(R.layout.a_main);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Lets the notifier's listeners look up views inside this activity.
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The adapter gets this activity as its context and no root fragment; its init_ stores the
    // context only when it is a MainActivity_.
    adapter = CentralViewAdapter_.getInstance_(this, null);
    // Extras are read before saved state is restored; the two write disjoint sets of fields, so
    // neither overwrites the other.
    injectExtras_();
    restoreSavedInstanceState_(savedInstanceState);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView variant notifies only after the views exist, so onViewChanged can find
    // them. Calling any variant again rebinds every view field and listener.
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

  /**
   * Entry points for starting this activity. The Context, framework Fragment or support Fragment
   * overload decides how startForResult launches it.
   */
  public static MainActivity_.IntentBuilder_ intent(Context context) {
    return new MainActivity_.IntentBuilder_(context);
  }

  public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new MainActivity_.IntentBuilder_(fragment);
  }

  public static MainActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new MainActivity_.IntentBuilder_(fragment);
  }

  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    return ((T) beans_.get(beanClass));
  }

  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // An id missing from the current layout yields null. Only the two buttons are null-checked
    // before listeners are attached.
    toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    drawer = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
    navigationView = ((NavigationView) hasViews.internalFindViewById(R.id.nav_view));
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
    newCentralBtn = ((Button) hasViews.internalFindViewById(R.id.bt_new_central));
    synchronize = ((RaisedButton) hasViews.internalFindViewById(R.id.bt_synchronize_notif));
    if (synchronize!= null) {
      synchronize.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          MainActivity_.this.onSynchronizeClick();
        }

      }
      );
    }
    if (newCentralBtn!= null) {
      newCentralBtn.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          MainActivity_.this.onNewCentralBtnClick();
        }

      }
      );
    }
    // setupViews runs after every view field has been assigned, so it may use any of them.
    setupViews();
  }

  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!= null) {
      // Each key is copied only when present, so a missing extra keeps the field's current value;
      // this also holds when setIntent calls this method again.
      if (extras_.containsKey("exitApp")) {
        exitApp = ((boolean) extras_.getBoolean("exitApp"));
      }
      if (extras_.containsKey("imeiOrMac")) {
        imeiOrMac = ((String) extras_.getString("imeiOrMac"));
      }
      if (extras_.containsKey("initialNavigationRequired")) {
        initialNavigationRequired = ((boolean) extras_.getBoolean("initialNavigationRequired"));
      }
    }
    // Runs on every call, including when the intent has no extras at all.
    executeConnectToCentralAfterExtra();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A new intent replaces the extras and runs the injection again, including
    // executeConnectToCentralAfterExtra.
    injectExtras_();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Five state fields are saved under their own names; restoreSavedInstanceState_ reads the same
    // keys back.
    savedInstanceState.putInt("failedAttempts", failedAttempts);
    savedInstanceState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
    savedInstanceState.putBoolean("startConnection", startConnection);
    savedInstanceState.putBoolean("initialNavigation", initialNavigation);
    savedInstanceState.putBoolean("openSystemNotifications", openSystemNotifications);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // The bundle is null on a fresh start, so the fields keep their initial values.
    if (savedInstanceState == null) {
      return ;
    }
    failedAttempts = savedInstanceState.getInt("failedAttempts");
    isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
    startConnection = savedInstanceState.getBoolean("startConnection");
    initialNavigation = savedInstanceState.getBoolean("initialNavigation");
    openSystemNotifications = savedInstanceState.getBoolean("openSystemNotifications");
  }

  @Override
  public void showQrCodeDialog(final QrExportDialog dialog) {
    // The dialog display is posted to the UI thread with an empty id and no delay, so callers on
    // any thread end up in super.showQrCodeDialog on the UI thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MainActivity_ .super
          .showQrCodeDialog(dialog);
      }

    }
    , 0);
  }

  /**
   * Fluent intent builder that remembers which kind of fragment, if any, should receive the
   * result.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, MainActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity becomes the context, so the fragment must be attached when the
      // builder is created.
      super(fragment.getActivity(), MainActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), MainActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Tries the support fragment first, then the framework fragment, then an Activity context. A
      // plain Context can only start the activity without a result, so requestCode is dropped in
      // that case.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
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

    /**
     * Each setter stores an extra under the key that injectExtras_ reads.
     */
    public MainActivity_.IntentBuilder_ exitApp(boolean exitApp) {
      return super.extra("exitApp", exitApp);
    }

    public MainActivity_.IntentBuilder_ imeiOrMac(String imeiOrMac) {
      return super.extra("imeiOrMac", imeiOrMac);
    }

    public MainActivity_.IntentBuilder_ initialNavigationRequired(boolean initialNavigationRequired) {
      return super.extra("initialNavigationRequired", initialNavigationRequired);
    }

  }

  /**
   * Adapter subclass that fills CentralViewAdapter's context field from the Context it is given.
   */
  public final static class CentralViewAdapter_
      extends CentralViewAdapter
  {

    private Context context_;
    private Object rootFragment_;

    private CentralViewAdapter_(Context context) {
      super();
      context_ = context;
      init_();
    }

    private CentralViewAdapter_(Context context, Object rootFragment) {
      super();
      context_ = context;
      rootFragment_ = rootFragment;
      init_();
    }

    public static CentralViewAdapter_ getInstance_(Context context) {
      return new CentralViewAdapter_(context);
    }

    public static CentralViewAdapter_ getInstance_(Context context, Object rootFragment) {
      return new CentralViewAdapter_(context, rootFragment);
    }

    private void init_() {
      // Only a MainActivity_ context is stored; any other context leaves the field unset and logs
      // a warning.
      if (context_ instanceof MainActivity_) {
        this.context = ((MainActivity_) context_);
      } else {
        Log.w("CentralViewAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext MainActivity_ won't be populated");
      }
    }

    /**
     * Replaces the context and repeats the same type check.
     */
    public void rebind(Context context) {
      context_ = context;
      init_();
    }

  }

  /**
   * Row view that inflates i_main_centrals into itself and binds its child views.
   */
  public final static class CentralItemView_
      extends CentralItemView
      implements HasViews, OnViewChangedListener
  {

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CentralItemView_(Context context) {
      super(context);
      init_();
    }

    /**
     * Calls onFinishInflate directly, because a view created in code never receives that call from
     * a layout inflater.
     */
    public static CentralItemView build(Context context) {
      MainActivity_.CentralItemView_ instance = new MainActivity_.CentralItemView_(context);
      instance.onFinishInflate();
      return instance;
    }

    @Override
    public void onFinishInflate() {
      // alreadyInflated_ prevents the layout from being inflated twice when both build and an
      // inflater call this method.
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        inflate((getContext()), R.layout.i_main_centrals, this);
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
    }

    private void init_() {
      // The notifier is swapped in only so this view can register as its listener; the previous
      // notifier is restored right after.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
      return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
      // Row child views looked up by id; any id missing from the row layout gives null.
      iconIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon));
      nameTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
      notifCountTV = ((TextView) hasViews.internalFindViewById(R.id.tv_notif_count));
      actionsIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_central_actions));
      videoIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_video));
    }

  }

}
