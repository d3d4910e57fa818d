/*
 * Subclass of CentralActivity that fills its fields and routes its view calls. onCreate makes its
 * own notifier current and runs init_, which sets prefs, registers for view binding, reads the
 * centralId and address extras and restores the saved lock state; only then does it call the
 * superclass onCreate. setContentView with a_central then fires the notifier, so onViewChanged
 * binds the six views and calls setupViews once the layout exists. Each overridden view method
 * wraps the superclass call in a Runnable and hands it to UiThreadExecutor with no delay.
 * IntentBuilder_ writes the same two extras that injectExtras_ reads.
 */
package pl.bralelix.gxcontrol.features.central;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.net.InetSocketAddress;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;

/**
 * AndroidAnnotations subclass: injects prefs and the extras, binds the views of a_central, saves
 * the lock state, and runs on the UI thread the view methods that the presenter calls from the
 * socket thread.
 */
public final class CentralActivity_
  extends CentralActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Extra key for the central id. injectExtras_ and IntentBuilder_.centralId spell the same string
   * literally, so renaming it means changing all three places.
   */
  public final static String CENTRAL_ID_EXTRA = "centralId";

  public final static String ADDRESS_EXTRA = "address";
  /**
   * Owned by this activity. The three setContentView overrides fire it, and init_ registers the
   * activity on it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this activity's notifier the current one so the registration inside init_ lands on it.
    // The previous notifier is put back right after super.onCreate, so later components register
    // on their own.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so prefs, the extras and the restored failedAttempts and
    // isPasswordProtectedShown already hold their values when the superclass onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Called after super.onCreate. The override below fires onViewChanged, so the view fields are
    // bound only from here on.
    setContentView(R.layout.a_central);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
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

  /**
   * Entry point for launching, e.g. intent(ctx).centralId(id).address(addr) followed by a start
   * call on the returned builder.
   */
  public static CentralActivity_.IntentBuilder_ intent(Context context) {
    return new CentralActivity_.IntentBuilder_(context);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A missing id leaves the field null, while a view of another class throws ClassCastException
    // here.
    toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    drawer = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
    navigationView = ((NavigationView) hasViews.internalFindViewById(R.id.nav_view));
    tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
    pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
    logoIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
    // Called after all six fields are set, once for each setContentView call.
    setupViews();
  }

  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    // With no extras at all, centralId and address keep whatever values they already had.
    if (extras_!= null) {
      if (extras_.containsKey("centralId")) {
        // An extra under this key that is not a Long throws ClassCastException. An absent key
        // leaves the field untouched.
        centralId = ((Long) extras_.getSerializable("centralId"));
      }
      if (extras_.containsKey("address")) {
        address = ((InetSocketAddress) extras_.getSerializable("address"));
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // These keys must match the ones read in restoreSavedInstanceState_, which runs from init_
    // before super.onCreate.
    savedInstanceState.putInt("failedAttempts", failedAttempts);
    savedInstanceState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      // On a first launch there is no bundle, so both fields keep their initial values.
      return ;
    }
    // getInt and getBoolean fall back to 0 and false if a key is missing.
    failedAttempts = savedInstanceState.getInt("failedAttempts");
    isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
  }

  @Override
  public void finish() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        // The qualified super call reaches CentralActivity's finish. A plain finish() here would
        // re-enter this override and post again without end.
        CentralActivity_.super.finish();
      }

    }
    , 0);
  }

  @Override
  public void hideDownloadingDataDialog() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.hideDownloadingDataDialog();
      }

    }
    , 0);
  }

  @Override
  public void setupViewPager() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setupViewPager();
      }

    }
    , 0);
  }

  @Override
  public void setDrawerButton() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setDrawerButton();
      }

    }
    , 0);
  }

  @Override
  public void setUpDrawer(final String centralName, final String userName) {
    // The parameters are final because the anonymous Runnable captures them for the later call.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setUpDrawer(centralName, userName);
      }

    }
    , 0);
  }

  @Override
  public void setupNavigation(final String centralName) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setupNavigation(centralName);
      }

    }
    , 0);
  }

  @Override
  public void startInactivityTimeout() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.startInactivityTimeout();
      }

    }
    , 0);
  }

  @Override
  public void stopInactivityTimeout() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.stopInactivityTimeout();
      }

    }
    , 0);
  }

  @Override
  public void setInputAlarmCounter(final int count) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setInputAlarmCounter(count);
      }

    }
    , 0);
  }

  @Override
  public void setTroubleCounter(final int count) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setTroubleCounter(count);
      }

    }
    , 0);
  }

  @Override
  public void setEventCounter(final int count) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.setEventCounter(count);
      }

    }
    , 0);
  }

  @Override
  public void showConnectionErrorDialog(final int messageRes) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.showConnectionErrorDialog(messageRes);
      }

    }
    , 0);
  }

  @Override
  public void updateActionMode() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.updateActionMode();
      }

    }
    , 0);
  }

  @Override
  public void updateLogoVisibilityOnCurrentPage() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CentralActivity_.super.updateLogoVisibilityOnCurrentPage();
      }

    }
    , 0);
  }

  /**
   * Builds the launch Intent for CentralActivity_, with typed setters for the two extras.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<CentralActivity_.IntentBuilder_>
  {

    public IntentBuilder_(Context context) {
      super(context, CentralActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Only an Activity can receive a result, so requestCode is used only with an Activity
      // context. Any other context gets a plain startActivity, and the request code is dropped.
      if (context instanceof Activity) {
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      // Returned so the caller can chain a transition on the same context.
      return new PostActivityStarter(context);
    }

    public CentralActivity_.IntentBuilder_ centralId(Long centralId) {
      // Stored as a Serializable Long, which is the type injectExtras_ casts back to.
      return super.extra("centralId", centralId);
    }

    public CentralActivity_.IntentBuilder_ address(InetSocketAddress address) {
      // InetSocketAddress is Serializable, so it can travel in the Bundle and be cast back by
      // injectExtras_.
      return super.extra("address", address);
    }

  }
}
