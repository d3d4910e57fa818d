/*
 * Generated subclass of IntervalDialog that wires its views and arguments. onCreate registers this
 * fragment on its own view notifier and copies the currentValue argument into the field.
 * onCreateView keeps the inflated view, and onViewCreated fires the notifier, which calls
 * onViewChanged to look up the buttons and picker and then run the setup methods. onDestroyView
 * drops every view reference. FragmentBuilder_ puts currentValue into the arguments bundle that a
 * new instance receives.
 */
package pl.bralelix.gxcontrol.features.settings.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;

public final class IntervalDialog_ extends IntervalDialog
        implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String CURRENT_VALUE_ARG = "currentValue";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so that registerOnViewChangedListener in init_ attaches
        // to this instance's notifier; the previous one is put back so other components are not
        // affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the dialog layout when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_interval, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the destroyed view tree be freed; they are found again on the next
        // onViewCreated.
        contentView_ = null;
        positiveBtn = null;
        negativeBtn = null;
        numberPicker = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, which is where the views get bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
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
        positiveBtn = (Button) hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = (Button) hasViews.internalFindViewById(R.id.bt_negative);
        numberPicker = (NumberPicker) hasViews.internalFindViewById(R.id.numberPicker);
        // The setup methods run only after all three views are found, because they use them
        // straight away.
        setupNumberPicker();
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments or no key, currentValue keeps its field value, which is 0 on a new
        // instance.
        if (args_ != null) {
            if (args_.containsKey(CURRENT_VALUE_ARG)) {
                currentValue = args_.getInt(CURRENT_VALUE_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, IntervalDialog> {

        @Override
        public IntervalDialog build() {
            IntervalDialog_ fragment_ = new IntervalDialog_();
            // Attaches the builder's bundle, which is later read by injectFragmentArguments_
            // during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Returns the builder for chaining, as in builder().currentValue(5).build().
         */
        public FragmentBuilder_ currentValue(int currentValue) {
            args.putInt(IntervalDialog_.CURRENT_VALUE_ARG, currentValue);
            return this;
        }
    }
}
