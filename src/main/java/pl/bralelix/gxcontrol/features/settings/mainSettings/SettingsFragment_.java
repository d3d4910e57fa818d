/*
 * Wires SettingsFragment: init_ fills prefs and app, the preferences XML is added, and each
 * preference gets a listener that calls the matching base-class handler. onActivityResult routes
 * picker and password-dialog results by request code. onCreate fixes the order init_,
 * super.onCreate, addPreferencesFromResource, so prefs, app and the database helper are set before
 * setupPasswordPref runs at the end. Instances come from builder(), which passes its arguments to
 * a new fragment.
 */
package pl.bralelix.gxcontrol.features.settings.mainSettings;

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

public final class SettingsFragment_
    extends SettingsFragment
    implements HasViews, BeanHolder
{

    /**
     * Extras key read for the password in both password-dialog results.
     */
    public final static String PASSWORD_EXTRA = "password";
    /**
     * View returned by the base onCreateView; null before it exists and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in for init and swapped back afterwards, so views registered
        // meanwhile report to this fragment's notifier and the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because it ends in setupPasswordPref, which uses the
        // database helper that onCreate sets.
        addPreferencesFromResource(R.xml.preferences);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            // Lookups before the view exists or after it is destroyed return null instead of
            // failing.
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        app = Gx_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets listeners registered on this fragment's notifier run once the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T extends Object> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return (T) beans_.get(beanClass);
    }

    public <T extends Object> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed reach default and are ignored here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_EXPORT_FILE_REQUEST:
                onExportFileChosen(resultCode, data);
                break;
            case CHOOSE_IMPORT_FILE_REQUEST:
                onImportFileChosen(resultCode, data);
                break;
            case EXPORT_PASSWORD_REQUEST:
                // A cancelled dialog may return no intent or no extras. An empty Bundle then makes
                // the password null instead of throwing, and the handler ignores results that are
                // not OK.
                Bundle exportExtras = ((data != null)&&(data.getExtras() != null))?data.getExtras():new Bundle();
                final String exportPassword = exportExtras.getString(PASSWORD_EXTRA);
                onExportPassword(resultCode, exportPassword);
                break;
            case IMPORT_PASSWORD_REQUEST:
                Bundle importExtras = ((data != null)&&(data.getExtras() != null))?data.getExtras():new Bundle();
                final String importPassword = importExtras.getString(PASSWORD_EXTRA);
                onImportPassword(resultCode, importPassword);
                break;
            default:
                break;
        }
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // Looked up before the listeners, because setupPasswordPref at the end sets the salt on
        // it.
        passwordPref = findPreference(getString(R.string.preference_key_password_enabled));
        {
            Preference view = passwordPref;
            if (view!= null) {
                view.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning the handler's result lets it veto the switch, which keeps the
                        // preference unchanged when no new password was given.
                        return SettingsFragment_.this.onPasswordPrefChange(preference,((Boolean) newValue));
                    }
                });
            }
        }
        {
            Preference view = findPreference(getString(R.string.preference_key_reset));
            if (view!= null) {
                view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each click listener returns true to mark the click handled; a preference
                        // missing from the XML simply gets no listener.
                        SettingsFragment_.this.onResetPrefClick();
                        return true;
                    }
                });
            }
        }
        {
            Preference view = findPreference(getString(R.string.preference_key_intro_reset));
            if (view!= null) {
                view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SettingsFragment_.this.onIntroResetPrefClick();
                        return true;
                    }
                });
            }
        }
        {
            Preference view = findPreference(getString(R.string.preference_key_export));
            if (view!= null) {
                view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SettingsFragment_.this.onExportPrefClick();
                        return true;
                    }
                });
            }
        }
        {
            Preference view = findPreference(getString(R.string.preference_key_import));
            if (view!= null) {
                view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SettingsFragment_.this.onImportPrefClick();
                        return true;
                    }
                });
            }
        }
        {
            Preference view = findPreference(getString(R.string.preference_notifications));
            if (view!= null) {
                view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SettingsFragment_.this.onNotificationsPrefClick();
                        return true;
                    }
                });
            }
        }
        // Runs last, once every preference has been added, including the export one it may
        // disable.
        setupPasswordPref();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            // Builder arguments go to a new instance of this subclass, so the injection and wiring
            // above take effect.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
