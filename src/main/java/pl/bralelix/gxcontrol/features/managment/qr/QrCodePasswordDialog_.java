/*
 * Subclass that wires QrCodePasswordDialog at runtime. It copies the titleRes argument into the
 * field, inflates d_backup_password, looks up the four views once the view exists and then runs
 * setupButtons. A static builder packs titleRes into the argument bundle and returns a configured
 * instance, and onDestroyView drops every view reference.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;

public final class QrCodePasswordDialog_ extends QrCodePasswordDialog implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Bundle key shared by the builder and injectFragmentArguments_.
     */
    public static final String TITLE_RES_ARG = "titleRes";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ and the base onCreate run, so this fragment
        // registers as a listener on its own notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are copied before super.onCreate, so titleRes is set by the time
        // onCreateDialog reads it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, when no content view is held.
        return (contentView_ == null)?null:(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the dialog layout when the base class returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_backup_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields stay null from here until the next onViewChanged binds them again.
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
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and only then calls setupButtons, so the
        // buttons exist when they are configured.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QrCodePasswordDialog_.FragmentBuilder_ builder() {
        return new QrCodePasswordDialog_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        passwordET = (EditText) hasViews.internalFindViewById(R.id.et_password);
        passwordTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.et_password_til);
        positiveBtn = (Button) hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = (Button) hasViews.internalFindViewById(R.id.bt_negative);
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without the key, titleRes keeps its default of 0.
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<QrCodePasswordDialog_.FragmentBuilder_, QrCodePasswordDialog> {
        @Override
        public QrCodePasswordDialog build() {
            QrCodePasswordDialog_ fragment_ = new QrCodePasswordDialog_();
            // args holds whatever titleRes put there; the fragment reads it in its own onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public QrCodePasswordDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }
    }
}
