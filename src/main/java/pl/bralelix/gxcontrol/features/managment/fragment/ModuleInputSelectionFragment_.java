/*
 * Binds ModuleInputSelectionFragment to the f_central_input_data layout and to its preferences.
 * onCreate builds Prefs_ and registers this fragment with its own view notifier, and onViewCreated
 * fires that notifier into onViewChanged. onViewChanged finds the SMS, QR and manual cards,
 * attaches click handlers that forward to the matching click methods, and calls onViewsCreated;
 * unlike the central module screen, it starts no intro. onDestroyView clears the content view and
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

public final class ModuleInputSelectionFragment_
  extends ModuleInputSelectionFragment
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
      contentView_ = inflater.inflate(pl.bralelix.gxcontrol.R.layout.f_central_input_data, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared after the superclass call, so the next view's onViewChanged finds the cards again.
    contentView_ = null;
    smsDataCV = null;
    qrDataCV = null;
    manualDataCV = null;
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

  public static ModuleInputSelectionFragment_.FragmentBuilder_ builder() {
    return new ModuleInputSelectionFragment_.FragmentBuilder_();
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
    smsDataCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.sms_cardview));
    qrDataCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.qr_cardview));
    manualDataCV = ((CardView) hasViews.internalFindViewById(pl.bralelix.gxcontrol.R.id.manual_cardview));
    if (qrDataCV!= null) {
      qrDataCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          ModuleInputSelectionFragment_.this.qrCardViewClicked();
        }
      });
    }
    if (smsDataCV!= null) {
      smsDataCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          ModuleInputSelectionFragment_.this.smsCardViewClicked();
        }
      });
    }
    if (manualDataCV!= null) {
      manualDataCV.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          ModuleInputSelectionFragment_.this.manualCardViewClicked();
        }
      });
    }
    // Runs after the three card fields are assigned, so code called from here can use them.
    onViewsCreated();
  }

  public static class FragmentBuilder_
    extends FragmentBuilder<ModuleInputSelectionFragment_.FragmentBuilder_, ModuleInputSelectionFragment>
  {


    @Override
    public ModuleInputSelectionFragment build() {
      // Builds the concrete subclass so that the wiring above runs, and passes the builder's
      // arguments to it.
      ModuleInputSelectionFragment_ fragment_ = new ModuleInputSelectionFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

}
