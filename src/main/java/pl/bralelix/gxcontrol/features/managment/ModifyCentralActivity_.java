package pl.bralelix.gxcontrol.features.managment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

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
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;

/**
 * Subclass of ModifyCentralActivity that injects prefs and the centralId extra, binds views, saves
 * and restores state, and posts dialog calls to the UI thread.
 */
public final class ModifyCentralActivity_
        extends ModifyCentralActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    public final static String CENTRAL_DATA_EXTRA = "central data";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier must be current while init_ and super.onCreate run so that
        // registerOnViewChangedListener(this) attaches this activity to it; the previous notifier
        // is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored; the setContentView override still
        // fires onViewChanged through the instance notifier.
        setContentView(R.layout.a_modify_central);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Runs before super.onCreate, so restored fields are in place before the base class builds
        // its adapter and views.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant rebinds the view fields through onViewChanged, so they
        // always match the current content view.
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

    public static ModifyCentralActivity_.IntentBuilder_ intent(Context context) {
        return new ModifyCentralActivity_.IntentBuilder_(context);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ModifyCentralActivity_.IntentBuilder_(fragment);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ModifyCentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("centralId")) {
                centralId = ((Long) extras_.getSerializable("centralId"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys here must match those read in restoreSavedInstanceState_ exactly, or values come
        // back as defaults.
        savedInstanceState.putInt("failedAttempts", failedAttempts);
        savedInstanceState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
        savedInstanceState.putSerializable("central", central);
        savedInstanceState.putBoolean("areFiltersSetup", areFiltersSetup);
        savedInstanceState.putString("defCode", defCode);
        savedInstanceState.putString("defUser", defUser);
        savedInstanceState.putSerializable("latestRequest", latestRequest);
        savedInstanceState.putString("qrEncodedData", qrEncodedData);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start the field initialisers stay, e.g. defCode and defUser remain "" and
        // latestRequest stays null.
        if (savedInstanceState == null) {
            return ;
        }
        failedAttempts = savedInstanceState.getInt("failedAttempts");
        isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
        central = ((Central) savedInstanceState.getSerializable("central"));
        areFiltersSetup = savedInstanceState.getBoolean("areFiltersSetup");
        defCode = savedInstanceState.getString("defCode");
        defUser = savedInstanceState.getString("defUser");
        // latestRequest is an Integer saved as Serializable, so a null value survives the round
        // trip instead of becoming 0.
        latestRequest = ((Integer) savedInstanceState.getSerializable("latestRequest"));
        qrEncodedData = savedInstanceState.getString("qrEncodedData");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's result is handled here; other results are only passed to super.
        if (requestCode == QRCODE_SCANNER) {
            // A missing intent or missing extras becomes an empty Bundle, so the scanner data
            // reaches the handler as null instead of throwing.
            Bundle qrcodeData = (data == null || data.getExtras() == null)?new Bundle():data.getExtras();
            onQrCodeScanningResult(resultCode, qrcodeData.getString(CENTRAL_DATA_EXTRA));
            return ;
        }
    }

    @Override
    public void showWaitingDialog() {
        // Each dialog call is posted to the UI thread with no delay, so it can be made from a
        // background thread; the super implementation does the actual work.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showWaitingDialog();
            }

        }, 0);
    }

    @Override
    public void showErrorDialog(final int messageId, final int titleId, final DialogInterface.OnDismissListener dismissListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showErrorDialog(messageId, titleId, dismissListener);
            }

        }, 0);
    }

    @Override
    public void showPushDialog(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showPushDialog(message);
            }

        }, 0);
    }

    @Override
    public void showWrongCentralDialog(final String centralType) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showWrongCentralDialog(centralType);
            }

        }, 0);
    }

    @Override
    public void closeWaitingDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closeWaitingDialog();
            }

        }, 0);
    }

    @Override
    public void closeErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closeErrorDialog();
            }

        }, 0);
    }

    @Override
    public void closePushDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closePushDialog();
            }

        }, 0);
    }

    @Override
    public void closeWrongCentralDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closeWrongCentralDialog();
            }

        }, 0);
    }

    @Override
    public void showQrCodePasswordDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showQrCodePasswordDialog();
            }

        }, 0);
    }

    @Override
    public void showQrCodeData(final CentralData data) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showQrCodeData(data);
            }

        }, 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ModifyCentralActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ModifyCentralActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Start order: support fragment first, then platform fragment, then an Activity context; a
         * plain Context cannot receive results, so it only starts the activity and requestCode is
         * ignored.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The support fragment branch above does not pass lastOptions; this branch and
                    // the two below do.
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

        public ModifyCentralActivity_.IntentBuilder_ centralId(Long centralId) {
            return super.extra("centralId", centralId);
        }

    }

}
