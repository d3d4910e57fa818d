/*
 * Extends StartActivity so that its preferences, its "imeiOrMac" extra and its two TextViews are
 * filled in around the superclass lifecycle. onCreate makes this instance's notifier the current
 * one while init_ builds Prefs_, registers this activity as a view listener and reads the extra.
 * After super.onCreate it restores the previous notifier and inflates a_start. Each setContentView
 * overload then notifies listeners, so onViewChanged binds the date and version views and asks for
 * them to be filled. IntentBuilder_ builds intents aimed at this class and starts them from a
 * context, a framework fragment or a support fragment.
 */
package pl.bralelix.gxcontrol.features.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;

public final class StartActivity_
    extends StartActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    public final static String IMEI_OR_MAC_EXTRA = "imeiOrMac";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ attaches to whichever notifier is current, so the
        // swap must come first; putting the previous notifier back afterwards scopes the swap to
        // this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs before the superclass onCreate, so prefs and imeiOrMac are already set while
        // that code runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating through the overridden setContentView is what fires onViewChanged and binds
        // the TextViews.
        setContentView(R.layout.a_start);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The unchecked cast means the caller's declared type picks T, so a wrong view type fails
        // with ClassCastException where the result is used.
        return ((T) findViewById(id));
    }

    /**
     * Builds Prefs_ with this activity as its context, then injects the intent extras.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Listeners are notified only after super has installed the layout, so lookups in
        // onViewChanged find the new views.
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
     * The three factories differ only in where the started activity reports back: the calling
     * activity or one of the two fragment kinds.
     */
    public static StartActivity_ .IntentBuilder_ intent(Context context) {
        return new StartActivity_ .IntentBuilder_(context);
    }

    public static StartActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new StartActivity_ .IntentBuilder_(fragment);
    }

    public static StartActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new StartActivity_ .IntentBuilder_(supportFragment);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T> T getBean(Class<T> beanClass) {
        // Lookup uses the exact Class key, so it returns null for a class never put, and for a
        // subclass of a class stored under its supertype.
        return ((T) beans_.get(beanClass));
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T> void putBean(Class<T> beanClass, T bean) {
        // A second put with the same class replaces the earlier bean.
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both ids must exist in the current layout, otherwise the fields end up null before
        // initCompilationDateAndVersion runs.
        compilationDateTV = ((TextView) hasViews.internalFindViewById(R.id.tv_date));
        versionTV = ((TextView) hasViews.internalFindViewById(R.id.tv_version));
        // Runs after every content change, so date and version are shown again whenever
        // setContentView is called.
        initCompilationDateAndVersion();
    }

    private void injectExtras_() {
        // With no extras, or no "imeiOrMac" key, imeiOrMac keeps whatever value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(IMEI_OR_MAC_EXTRA)) {
                imeiOrMac = extras_.getString(IMEI_OR_MAC_EXTRA);
            }
        }
        // Called whether or not the extra was present.
        updateExtraInOnNewIntent();
    }

    @Override
    public void setIntent(Intent newIntent) {
        // super.setIntent must come first so that getIntent in injectExtras_ returns newIntent,
        // letting a new intent replace imeiOrMac.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<StartActivity_ .IntentBuilder_>
    {

        /**
         * The Context constructor leaves both fragment fields null, and each fragment constructor
         * sets only its own one.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, StartActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), StartActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), StartActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is checked first, then the framework fragment, then an Activity
            // context. With a fragment the result goes to that fragment rather than to its
            // activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and the activity is only started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public StartActivity_ .IntentBuilder_ imeiOrMac(String imeiOrMac) {
            // Uses the same key as IMEI_OR_MAC_EXTRA, so injectExtras_ picks the value up on the
            // receiving side.
            return super.extra("imeiOrMac", imeiOrMac);
        }

    }

}
