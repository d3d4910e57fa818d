/*
 * Subclass that wires QrExportDialog at runtime. It copies four arguments into the fields,
 * inflates d_generated_qr, binds the image, the text and two buttons once the view exists, and
 * then runs the three setup steps. A static builder packs the arguments into a bundle and returns
 * a configured instance, and onDestroyView drops every view reference.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;

public final class QrExportDialog_ extends QrExportDialog implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by the builder setters and injectFragmentArguments_; both sides must use
     * the same names.
     */
    public static final String CENTRAL_JSON_ARG = "centralJson";
    public static final String PASSWORD_ARG = "password";
    public static final String TITLE_RES_ARG = "titleRes";
    public static final String MESSAGE_RES_ARG = "messageRes";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only during init_ and the base onCreate, so the fragment
        // registers on its own notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are copied before super.onCreate, so titleRes is ready when onCreateDialog
        // sets the title.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // Gives null when no content view is held, before onCreateView or after onDestroyView.
        return (contentView_ == null)?null:(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the QR layout when the base class returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_generated_qr, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        image = null;
        text = null;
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
        // Runs onViewChanged once the view exists, which is when every setup step can use the
        // bound views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QrExportDialog_.FragmentBuilder_ builder() {
        return new QrExportDialog_.FragmentBuilder_();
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
        image = (ImageView) hasViews.internalFindViewById(R.id.generated_qr);
        text = (TextView) hasViews.internalFindViewById(android.R.id.text1);
        positiveBtn = (Button) hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = (Button) hasViews.internalFindViewById(R.id.bt_negative);
        // Order matters: the message is set first, so a failure in setupQrBitmap can overwrite it
        // with export_failed.
        setUpMessage();
        setupButtons();
        setupQrBitmap();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // A missing key leaves the field at its default: 0 for the resource ids and null for
            // password and centralJson. A null centralJson makes encryption throw, so the
            // export_failed text appears.
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(MESSAGE_RES_ARG)) {
                messageRes = args_.getInt(MESSAGE_RES_ARG);
            }
            if (args_.containsKey(PASSWORD_ARG)) {
                password = args_.getString(PASSWORD_ARG);
            }
            if (args_.containsKey(CENTRAL_JSON_ARG)) {
                centralJson = args_.getString(CENTRAL_JSON_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<QrExportDialog_.FragmentBuilder_, QrExportDialog> {
        @Override
        public QrExportDialog build() {
            QrExportDialog_ fragment_ = new QrExportDialog_();
            // Each setter writes into the same args bundle, so calling one twice keeps only the
            // last value.
            fragment_.setArguments(args);
            return fragment_;
        }

        public QrExportDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ messageRes(int messageRes) {
            args.putInt(MESSAGE_RES_ARG, messageRes);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ password(String password) {
            args.putString(PASSWORD_ARG, password);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ centralJson(String centralJson) {
            args.putString(CENTRAL_JSON_ARG, centralJson);
            return this;
        }
    }
}
