/*
 * Concrete dialog built on BackupPasswordDialog that reads the title resource from its arguments,
 * inflates the password layout and wires the view fields before the base class sets up its
 * buttons. Callers create it through builder().titleRes(...).build(), which stores the title in
 * the arguments bundle. In onCreate the instance registers itself as a view-change listener; once
 * the view exists, onViewCreated notifies it, and onViewChanged looks up the four views and calls
 * setupButtons. onDestroyView drops every view reference so nothing points at a destroyed view.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;

public final class BackupPasswordDialog_ extends BackupPasswordDialog implements BeanHolder, HasViews, OnViewChangedListener {

    public final static String TITLE_RES_ARG = "titleRes";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own one so that the registration
        // inside init_ lands on it, and the previous notifier is restored afterwards; arguments
        // are injected before super.onCreate so titleRes is set by the time onCreateDialog reads
        // it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so onViewChanged would then see
        // null views.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the superclass returns no view, the password layout is inflated without
            // attaching it to the container.
            contentView_ = inflater.inflate(R.layout.d_backup_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        passwordET = null;
        passwordTIL = null;
        positiveBtn = null;
        negativeBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BackupPasswordDialog_.FragmentBuilder_ builder() {
        return new BackupPasswordDialog_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        passwordET = (TextInputEditText) hasViews.internalFindViewById(R.id.et_password);
        passwordTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.et_password_til);
        positiveBtn = (Button) hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = (Button) hasViews.internalFindViewById(R.id.bt_negative);
        // Buttons are configured only after all four views are found, since setupButtons
        // dereferences them.
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // If the argument is absent, titleRes keeps its default of 0.
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<BackupPasswordDialog_.FragmentBuilder_, BackupPasswordDialog> {

        @Override
        public BackupPasswordDialog build() {
            BackupPasswordDialog_ fragment_ = new BackupPasswordDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public BackupPasswordDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }
    }

}
