/*
 * Binds CentralModuleFragment to the f_central_module_type layout and to its preferences. onCreate
 * builds Prefs_ and registers this fragment with its own view notifier, and onViewCreated fires
 * that notifier into onViewChanged. onViewChanged looks up the three cards, attaches click
 * handlers that forward to the matching click methods, calls onViewsCreated and then startIntro,
 * so the intro is scheduled each time a view is built. onDestroyView drops the content view and
 * the card references so they are looked up again for the next view. A class-keyed bean map and a
 * builder that carries arguments complete the class.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.app.Prefs_;

public final class CentralModuleFragment_
  extends CentralModuleFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This fragment's notifier is current only while init_ and super.onCreate run, so the
    // registration in init_ attaches to it; the previous notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings({
      "unchecked"
  })
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Gives null before onCreateView or after onDestroyView, so lookups made then return null
    // cards.
    return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // A view returned by the superclass is used as is; otherwise the layout is inflated without
    // attaching it to the container.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(pl.bralelix.gxcontrol.R.layout.f_central_module_type, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // The superclass runs first, which removes the pending intro start before the card references
    // are cleared.
    super.onDestroyView();
    contentView_ = null;
    gsmCV = null;
    gprsCV = null;
    ethmCV = null;
  }

  private void init_(Bundle savedInstanceState) {
    // Prefs_ is built from the activity, so this relies on the fragment being attached when
    // onCreate runs.
    prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Triggers onViewChanged through the notifier that init_ registered.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static CentralModuleFragment_.FragmentBuilder_ builder() {
    return new CentralModuleFragment_.FragmentBuilder_();
  }

  @SuppressWarnings({
      "unchecked"
  })
  @Override
  public<T >T getBean(Class<T> beanClass) {
    // Returns null for a class that was never put; the cast is unchecked, so a wrong stored type
    // fails only where the result is used.
    return ((T)beans_.get(beanClass));
  }

  @Override
  public<T >void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any of these lookups may return null if the layout lacks the id; the checks below then skip
    // that card's listener.
    gsmCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.gsm_cardview));
    gprsCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.gprs_cardview));
    ethmCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.ethm_cardview));
    if (gsmCV!= null) {
      gsmCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          CentralModuleFragment_.this.gsmCardViewClicked();
        }
      });
    }
    if (gprsCV!= null) {
      gprsCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          CentralModuleFragment_.this.gprsCardViewClicked();
        }
      });
    }
    if (ethmCV!= null) {
      ethmCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          CentralModuleFragment_.this.ethmCardViewClicked();
        }
      });
    }
    // startIntro comes after the card fields are assigned because the intro steps play on those
    // cards.
    onViewsCreated();
    startIntro();
  }

  public static class FragmentBuilder_
    extends FragmentBuilder<CentralModuleFragment_.FragmentBuilder_, CentralModuleFragment>
  {


    @Override
    public CentralModuleFragment build() {
      // Builds the concrete subclass so that the wiring above runs, and passes the builder's
      // arguments to it.
      CentralModuleFragment_ fragment_ = new CentralModuleFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

}
