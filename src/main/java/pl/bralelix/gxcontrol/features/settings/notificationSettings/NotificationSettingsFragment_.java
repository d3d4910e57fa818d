/*
 * Concrete NotificationSettingsFragment that supplies its dependencies and wires its preferences
 * through the AndroidAnnotations API. onCreate swaps in its own view notifier and runs init_ to
 * get Prefs_, the system NotificationManager and the Gx_ instance. It then calls the parent
 * onCreate and loads notif_preferences. The addPreferencesFromResource override finds the ringtone
 * and interval rows by key, attaches listeners that forward to the parent's handlers, then fills
 * summaries and hides views by Android version. onActivityResult adds the interval dialog's result
 * on top of the parent's ringtone codes.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Gx_;
import pl.bralelix.gxcontrol.app.Prefs_;

public final class NotificationSettingsFragment_ extends NotificationSettingsFragment
        implements BeanHolder, HasViews {

    /**
     * Bundle key under which the interval dialog's result carries the chosen interval.
     */
    public static final String INTERVAL_EXTRA = "interval";

    /**
     * Root view from onCreateView, cleared in onDestroyView; internalFindViewById returns null
     * while it is unset.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before addPreferencesFromResource below, because that override calls
        // setupRingtonePreferences, which needs prefs and notificationManager.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Preferences are loaded here, not in onCreatePreferences, which the parent leaves empty.
        this.addPreferencesFromResource(R.xml.notif_preferences);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        // Uses the host activity, which is present while onCreate runs.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        app = Gx_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first and handles ringtone codes 0 to 4. Code 5 passes through the parent's
        // default branch before it is handled here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_NOTIF_INTERVAL:
                // A null intent or missing extras fall back to an empty Bundle, whose getInt gives
                // 0. The handler still runs, but only a positive result code stores the value.
                onNotifIntervalDialog(resultCode, ((data != null && data.getExtras() != null ? data.getExtras() : new Bundle()).getInt(NotificationSettingsFragment_.INTERVAL_EXTRA)));
                break;
            default:
        }
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // The assignments fail if the XML declares these keys with another preference type.
        alarmRingtonePreference = findPreference(getString(R.string.alarm_ringtone));
        armingRingtonePreference = findPreference(getString(R.string.arming_ringtone));
        blockRingtonePreference = findPreference(getString(R.string.block_ringtone));
        diagnosticsRingtonePreference = findPreference(getString(R.string.diagnostics_ringtone));
        restRingtonePreference = findPreference(getString(R.string.rest_ringtone));
        notifIntervalPreference = findPreference(getString(R.string.preference_key_notif_interval));
        {
            if (alarmRingtonePreference != null) {
                // Returning true lets the new value be kept; the parent's handler only updates the
                // summary.
                alarmRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onRingtonePrefChange(p, newValue);
                        return true;
                    }
                });
            }
            if (armingRingtonePreference != null) {
                armingRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onRingtonePrefChange(p, newValue);
                        return true;
                    }
                });
            }
            if (blockRingtonePreference != null) {
                blockRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onRingtonePrefChange(p, newValue);
                        return true;
                    }
                });
            }
            if (diagnosticsRingtonePreference != null) {
                diagnosticsRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onRingtonePrefChange(p, newValue);
                        return true;
                    }
                });
            }
            if (restRingtonePreference != null) {
                restRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onRingtonePrefChange(p, newValue);
                        return true;
                    }
                });
            }
            // The reminder switch has no field. It is looked up only to attach the listener that
            // enables or disables the interval row.
            Preference notifReminderPreference = findPreference(getString(R.string.preference_key_notif_reminder));
            if (notifReminderPreference != null) {
                notifReminderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference p, final Object newValue) {
                        onNotifReminderPrefChange(p, newValue);
                        return true;
                    }
                });
            }
            if (notifIntervalPreference != null) {
                notifIntervalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference p) {
                        onNotifIntervalPrefClick(p);
                        // Returning true marks the click as handled, so no further click
                        // processing runs.
                        return true;
                    }
                });
            }
        }
        // Summaries and version-based hiding run only after every field above is assigned, since
        // setupRingtonePreferences dereferences them.
        setupRingtonePreferences();
        setupAccessableViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<NotificationSettingsFragment_.FragmentBuilder_, NotificationSettingsFragment> {

        @Override
        public NotificationSettingsFragment build() {
            // Builds the concrete subclass so that init_ and the preference wiring run, and passes
            // the builder's args in as the fragment arguments.
            NotificationSettingsFragment_ fragment_ = new NotificationSettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
