/*
 * Concrete fragment that the pager creates through builder(); it supplies dependencies, view
 * binding, icon click wiring and state saving for CentralDataFragment. onCreate runs init_ under
 * this fragment's own view-change notifier. init_ creates prefs and the input method manager,
 * registers the fragment for view changes and restores the two edit flags. onCreateView inflates
 * f_central_data when the superclass returns no view, and onViewCreated then triggers
 * onViewChanged, which binds every view field by id and routes the four icon buttons to
 * onIconClick. onDestroyView nulls those fields again.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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
import pl.bralelix.gxcontrol.app.Prefs_;

public final class CentralDataFragment_
    extends CentralDataFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in so that registerOnViewChangedListener in init_ attaches to
        // this fragment's notifier; the previous one is restored afterwards. init_ runs before
        // super.onCreate so prefs and the input manager already exist.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(pl.bralelix.gxcontrol.R.layout.f_central_data, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Drops the view references; the next onViewChanged binds them again.
        parentView = null;
        nameTIL = null;
        nameET = null;
        imeiOrMacTIL = null;
        imeiOrMacET = null;
        codeTIL = null;
        codeET = null;
        userTIL = null;
        userET = null;
        icons = null;
        centralData = null;
        house = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Requires an attached activity, which holds during onCreate.
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only once the content view exists, so the lookups in onViewChanged can find the
        // views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // The map stays empty unless putBean has been called, so unknown classes return null.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        parentView = ((LinearLayout) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.parentView));
        nameTIL = ((TextInputLayout) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.til_name));
        nameET = ((TextInputEditText) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.et_name));
        imeiOrMacTIL = ((TextInputLayout) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.til_imeiOrMac));
        imeiOrMacET = ((TextInputEditText) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.et_imeiOrMac));
        codeTIL = ((TextInputLayout) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.til_code));
        codeET = ((TextInputEditText) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.et_code));
        userTIL = ((TextInputLayout) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.til_user));
        userET = ((TextInputEditText) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.et_user));
        icons = ((ViewGroup) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ll_icons));
        centralData = ((ViewGroup) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ll_central_data));
        house = ((ImageButton) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ib_icon_house));
        View view_ib_icon_lake_house = hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ib_icon_lake_house);
        View view_ib_icon_factory = hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ib_icon_factory);
        View view_ib_icon_garage = hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ib_icon_garage);
        // Each button is wired only if its id is present in the inflated layout; all four lead to
        // the same onIconClick.
        if (house!= null) {
            house.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CentralDataFragment_.this.onIconClick(view);
                }
            }
            );
        }
        if (view_ib_icon_lake_house!= null) {
            view_ib_icon_lake_house.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CentralDataFragment_.this.onIconClick(view);
                }
            }
            );
        }
        if (view_ib_icon_factory!= null) {
            view_ib_icon_factory.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CentralDataFragment_.this.onIconClick(view);
                }
            }
            );
        }
        if (view_ib_icon_garage!= null) {
            view_ib_icon_garage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CentralDataFragment_.this.onIconClick(view);
                }
            }
            );
        }
        // Runs only after every field above has been bound.
        onViewsCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreSavedInstanceState_.
        outState.putBoolean("codeEdited", codeEdited);
        outState.putBoolean("userEdited", userEdited);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first creation has no saved state, so both flags keep their false defaults.
        if (savedInstanceState == null) {
            return;
        }
        // getBoolean yields false when a key is absent.
        codeEdited = savedInstanceState.getBoolean("codeEdited");
        userEdited = savedInstanceState.getBoolean("userEdited");
    }

    /**
     * A fragment builder for {@link CentralDataFragment}, which can be used
     * pretty much like a fragment instance, except that you can use it before the fragment is
     * instantiated.
     * <p>
     * You should only instantiate this class through {@link #builder()} in order to get auto-completion
     * when using with IDEs that support this.
     * </p>
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CentralDataFragment>
    {


        @Override
        public CentralDataFragment build() {
            // Creates the subclass so that the binding and lifecycle overrides above take effect,
            // and passes it the builder's arguments.
            CentralDataFragment_ fragment_ = new CentralDataFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
