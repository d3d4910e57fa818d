/*
 * Connects CreateCentralActivity to the Android lifecycle through the AndroidAnnotations runtime.
 * onCreate injects prefs and the input method service, restores saved fields, then sets the
 * layout, and that setContentView call fires onViewChanged to bind views and click listeners.
 * Fields written in onSaveInstanceState are read back under the same keys in
 * restoreSavedInstanceState_. Dialog show and close calls are queued onto the UI thread through
 * UiThreadExecutor before they reach the base class, and onActivityResult routes the QR scanner
 * result into onQrCodeScanningResult. IntentBuilder_ builds the launch intent and picks a fragment
 * or activity to start it for a result.
 */
package pl.bralelix.gxcontrol.features.managment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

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
import pl.bralelix.gxcontrol.widget.NonSwipeableViewPager;

public final class CreateCentralActivity_
        extends CreateCentralActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra key read from the scanner's result intent in onActivityResult; the scanning activity
     * must put its payload under exactly this string.
     */
    public final static String CENTRAL_DATA_EXTRA = "central data";
    /**
     * Collects the listeners registered during init_ and notifies them each time a content view is
     * set; this activity registers itself, so onViewChanged runs on every notification.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs the BeanHolder contract: getBean returns null for a class that was never put, and a
     * second put for the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that registerOnViewChangedListener in init_
        // lands on it; the previous notifier is put back right after super.onCreate, so the swap
        // lasts only for initialisation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that prefs, inputMethodManager and the restored fields are
        // already set when the superclasses' onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after initialisation so the overridden setContentView fires notifyViewChanged
        // with the listener already registered, which binds the toolbar, pager and buttons in
        // onViewChanged.
        setContentView(R.layout.a_create_central);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged through the HasViews interface; it returns null when the id
        // is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // A null bundle, as on first launch, leaves the field defaults untouched.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content-view change reruns onViewChanged, so the view fields and click listeners
        // are rebound to the new hierarchy; the two overloads below do the same.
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
     * Callers write intent(context).start() or startForResult(code); the fragment overloads make
     * the result come back to that fragment instead of the activity.
     */
    public static CreateCentralActivity_.IntentBuilder_ intent(Context context) {
        return new CreateCentralActivity_.IntentBuilder_(context);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CreateCentralActivity_.IntentBuilder_(fragment);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CreateCentralActivity_.IntentBuilder_(supportFragment);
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
        // Any id missing from the layout leaves its field null; only the two buttons are
        // null-checked before listeners are attached.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        pager = ((NonSwipeableViewPager) hasViews.internalFindViewById(R.id.pager));
        stepperDotsVG = ((ViewGroup) hasViews.internalFindViewById(R.id.ll_stepper_dots));
        stepBackBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_back));
        stepNextBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_next));
        blockView = ((View) hasViews.internalFindViewById(R.id.block_view));
        skip = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_skip));
        if (stepBackBT!= null) {
            // Back and next clicks delegate to onStepBackClick and onStepNextClick in
            // CreateCentralActivity.
            stepBackBT.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepBackClick();
                }

            });
        }
        if (stepNextBT!= null) {
            stepNextBT.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepNextClick();
                }

            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys here must match those read in restoreSavedInstanceState_; latestRequest is an
        // Integer stored as Serializable, so a null value survives the round trip.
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
        if (savedInstanceState == null) {
            return ;
        }
        // getInt and getBoolean fall back to 0 and false when a key is absent, while getString and
        // getSerializable fall back to null.
        failedAttempts = savedInstanceState.getInt("failedAttempts");
        isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
        central = ((Central) savedInstanceState.getSerializable("central"));
        areFiltersSetup = savedInstanceState.getBoolean("areFiltersSetup");
        defCode = savedInstanceState.getString("defCode");
        defUser = savedInstanceState.getString("defUser");
        latestRequest = ((Integer) savedInstanceState.getSerializable("latestRequest"));
        qrEncodedData = savedInstanceState.getString("qrEncodedData");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's result is handled here; other results are only passed to super.
        if (requestCode == QRCODE_SCANNER) {
            // A missing intent or missing extras become an empty bundle, so the lookup yields null
            // instead of throwing; for example a cancelled scan with data null becomes
            // onQrCodeScanningResult(0, null).
            Bundle qrcodeData = (data == null || data.getExtras() == null)?new Bundle():data.getExtras();
            onQrCodeScanningResult(resultCode, qrcodeData.getString(CENTRAL_DATA_EXTRA));
            return ;
        }
    }

    @Override
    public void showWaitingDialog() {
        // Queues the superclass call on the UI thread with no delay and an empty task id, so
        // callers on any thread may invoke it; the same wrapping is applied to every dialog method
        // below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showWaitingDialog();
            }

        }, 0);
    }

    @Override
    public void showErrorDialog(final int messageId, final int titleId, final DialogInterface.OnDismissListener dismissListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showErrorDialog(messageId, titleId, dismissListener);
            }

        }, 0);
    }

    @Override
    public void showPushDialog(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showPushDialog(message);
            }

        }, 0);
    }

    @Override
    public void showWrongCentralDialog(final String centralType) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showWrongCentralDialog(centralType);
            }

        }, 0);
    }

    @Override
    public void closeWaitingDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closeWaitingDialog();
            }

        }, 0);
    }

    @Override
    public void closeErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closeErrorDialog();
            }

        }, 0);
    }

    @Override
    public void closePushDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closePushDialog();
            }

        }, 0);
    }

    @Override
    public void closeWrongCentralDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closeWrongCentralDialog();
            }

        }, 0);
    }

    @Override
    public void showQrCodePasswordDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The superclass version shows QrCodePasswordDialog_ through the support fragment
                // manager, so this call is also routed through the UI thread.
                CreateCentralActivity_.super.showQrCodePasswordDialog();
            }

        }, 0);
    }

    @Override
    public void showQrCodeData(final CentralData data) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The runnable captures the data reference, so any change made to that object
                // before the task runs is what showQrCodeData sees.
                CreateCentralActivity_.super.showQrCodeData(data);
            }

        }, 0);
    }

    /**
     * Extends the library's ActivityIntentBuilder, which holds the intent and the last options;
     * this class also remembers the fragment, if any, so that results can be delivered to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CreateCentralActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreateCentralActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context; getActivity returns null while the
            // fragment is detached.
            super(fragment.getActivity(), CreateCentralActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CreateCentralActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order of preference is support fragment, then platform fragment, then an
            // Activity context. A non-Activity context, such as the application context, cannot
            // receive results, so the request code is dropped and a plain startActivity is used.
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
            // The returned starter lets the caller chain a transition animation on the same
            // context.
            return new PostActivityStarter(context);
        }

    }

}
