/*
 * Concrete subclass of NotificationsFragment that inflates f_manage_notifications when the parent
 * creates no view, creates the Prefs_ object, binds the four view fields by id and then builds the
 * filter rows. Binding runs through an OnViewChangedNotifier: onCreate registers this fragment on
 * it, and onViewCreated notifies it, which calls onViewChanged. builder() returns a
 * FragmentBuilder_ that creates instances carrying the builder's arguments.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;

public final class NotificationsFragment_
    extends NotificationsFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and super.onCreate, so that
        // registerOnViewChangedListener in init_ lands on this fragment's own notifier; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for every id before onCreateView and after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the parent class returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_manage_notifications, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are dropped with the view hierarchy, and the next onViewCreated binds
        // them again.
        contentView_ = null;
        parentView = null;
        alarmsSW = null;
        filtersLL = null;
        disabledTV = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged once the view exists, so internalFindViewById can find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        parentView = ((LinearLayout) hasViews.internalFindViewById(R.id.parentView));
        alarmsSW = ((SwitchCompat) hasViews.internalFindViewById(R.id.sw_alarms));
        filtersLL = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_filters));
        disabledTV = ((TextView) hasViews.internalFindViewById(R.id.tv_notifDisabled));
        // Runs after all four fields are bound, because setupFilters uses alarmsSW, filtersLL and
        // disabledTV; it is called here directly on each view creation.
        onViewsCreated();
        setupFilters();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NotificationsFragment>
    {


        @Override
        public NotificationsFragment build() {
            // Each build creates a new fragment carrying the builder's argument bundle.
            NotificationsFragment_ fragment_ = new NotificationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
