/*
 * AndroidAnnotations subclass of SmsDataFragment that adds view lookup, a bean map, saving of
 * waitingForSmsResponse and routing of dialog results. Its onCreate restores the saved flag in
 * init_ before SmsDataFragment.onCreate registers with EventBus and shows the phone dialog.
 * onActivityResult sends request code 151 to onSmsDataFinished, and FragmentBuilder_ creates
 * instances of this subclass with their arguments.
 */
package pl.bralelix.gxcontrol.features.managment.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SmsDataFragment_ extends SmsDataFragment implements BeanHolder, HasViews {

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The swap only covers init_ and the parent onCreate; the previous notifier is put back
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView or after onDestroyView, when no content view is held.
		return contentView_ == null ? null : (T) contentView_.findViewById(id);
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
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only waitingForSmsResponse is kept across recreation; the token, phone number and timer
		// are not.
		outState.putBoolean("waitingForSmsResponse", waitingForSmsResponse);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		// getBoolean yields false when the key is absent.
		waitingForSmsResponse = savedInstanceState.getBoolean("waitingForSmsResponse");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 151 matches SMSDATA_DIALOG in SmsDataFragment; any other request code gets only the
			// parent's handling.
			case (151): {
				onSmsDataFinished(resultCode, data);
				break;
			}
		}
	}

	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SmsDataFragment> {

		@Override
		public SmsDataFragment build() {
			// Always builds this subclass, so the state saving and result routing above are in
			// place for built instances.
			SmsDataFragment_ fragment_ = new SmsDataFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
