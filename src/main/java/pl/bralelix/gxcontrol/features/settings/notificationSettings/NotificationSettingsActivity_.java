/*
 * Concrete NotificationSettingsActivity that wires its fields and views through the
 * AndroidAnnotations API. onCreate installs its own OnViewChangedNotifier. init_ then creates
 * Prefs_, registers this activity as a listener and restores saved state, and the parent onCreate
 * runs before the previous notifier is put back and the a_notification_settings layout is set.
 * Each setContentView variant notifies listeners, so onViewChanged can find the toolbar and call
 * setupToolbar. The static intent methods return an IntentBuilder_ that starts this activity from
 * a Context or from either kind of Fragment.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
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

public final class NotificationSettingsActivity_
        extends NotificationSettingsActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_ so that registerOnViewChangedListener attaches this
        // activity to its own notifier, not to whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored. setContentView uses the instance field
        // onViewChangedNotifier_ directly, so onViewChanged still fires.
        setContentView(R.layout.a_notification_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after super, so the views already exist when listeners look them up.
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

    public static NotificationSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new NotificationSettingsActivity_.IntentBuilder_(context);
    }

    public static NotificationSettingsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NotificationSettingsActivity_.IntentBuilder_(fragment);
    }

    public static NotificationSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new NotificationSettingsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast from the map; asking for a class that was never put returns null.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The cast throws ClassCastException if R.id.toolbar is not a Toolbar. A missing view
        // gives null, which is passed on to setSupportActionBar.
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        setupToolbar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the inherited failedAttempts and isPasswordProtectedShown across recreation. The
        // keys must match those read in restoreSavedInstanceState_.
        savedInstanceState.putInt("failedAttempts", failedAttempts);
        savedInstanceState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on first creation, so the inherited fields keep their initial values.
        if (savedInstanceState == null) {
            return;
        }
        failedAttempts = savedInstanceState.getInt("failedAttempts");
        isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<NotificationSettingsActivity_.IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, NotificationSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The host activity serves as the context, and the fragment is kept so that
            // startForResult can launch through it.
            super(fragment.getActivity(), NotificationSettingsActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), NotificationSettingsActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the launcher in priority order: support fragment, then platform fragment, then
            // an Activity context. A plain Context has no result channel, so startActivity is used
            // and requestCode goes unused.
            if (fragmentSupport != null) {
                // This branch passes no options, unlike the two branches below, which pass
                // lastOptions.
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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
}
