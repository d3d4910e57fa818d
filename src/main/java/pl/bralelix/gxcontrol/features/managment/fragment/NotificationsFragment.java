/*
 * Shows the notification settings for a central: a master switch and one checkable row per entry
 * of the notif_types array, whose checked states are kept as a string of '0'/'1' characters on the
 * object returned by managmentActivity.getCentral(). setupFilters builds the rows and installs the
 * listeners, then setupNotifications shows either the switch and filters or the disabled notice,
 * depending on whether the central's notification service is enabled. Turning the switch off
 * clears the filter string, and turning it on first checks Play Services. A separate tooltip intro
 * walks through these views once, driven by the shared introStep counter and delayed posts on
 * introHandler, and records its completion in prefs.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.features.managment.ManagementActivity;
import pl.bralelix.gxcontrol.features.managment.ManagmentFragment;
import pl.bralelix.gxcontrol.util.AnimUtils;
import pl.bralelix.gxcontrol.util.IntroUtils;
import pl.bralelix.push_client_android.util.GcmHelper;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class NotificationsFragment extends ManagmentFragment {
	
	public LinearLayout parentView;
	protected SwitchCompat alarmsSW;
	protected LinearLayout filtersLL;
    protected TextView disabledTV;
	protected Prefs_ prefs;
	
	private TourGuide mTutorialHandler;
	private TourGuide mDismissTutorialHandler;
	private View parentBlockingView;

	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;
	
	/**
	 * Index of the current intro step, shared by the enabled and the disabled intro listeners;
	 * each click handles the step and then increments it, and nothing here resets it.
	 */
	private int introStep=0;

	/**
	 * Set once startNotificationIntro has switched notifications on itself, so later calls do not
	 * click row 0 again.
	 */
	private boolean switchedAlarms;

	/**
	 * Created with no looper argument, so it binds to the thread that creates the fragment; every
	 * delayed intro tooltip is posted here.
	 */
	private final Handler introHandler = new Handler();

	@Override
	public void setupFragment() {
		// Rows are built only once per activity: setupFilters sets areFiltersSetup at its end, so
		// a second call here adds no duplicate rows.
		if(!managmentActivity.areFiltersSetup){
			setupFilters();
		}
	}

	/**
	 * An intro step still waiting to play is dropped with the views it plays on.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		introHandler.removeCallbacksAndMessages(null);
	}
	
	public void setupFilters(){
		// Calls to setChecked from code also reach this listener when they change the state, so
		// enableNotifications, disableNotifications and the intro all run through this logic.
		alarmsSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					// When Play Services are missing the switch is forced back off, and the
					// central gets notificationsOn = false with every filter flag cleared.
					if(!GcmHelper.checkPlayServices(getActivity(), REQUEST_GOOGLE_PLAY_SERVICES, getString(R.string.playservices), getString(R.string.no), null)) {
						buttonView.setChecked(false);
						managmentActivity.getCentral().setNotificationsOn(false);
						managmentActivity.getCentral().setNotificationsFilter("0000000");
					} else {		    		
						AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);
						managmentActivity.getCentral().setNotificationsOn(true);
					}
				} else {
					AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);
					managmentActivity.getCentral().setNotificationsOn(false);
					managmentActivity.getCentral().setNotificationsFilter("0000000");
				}
			}
		});
		//setup each filter
		final View.OnClickListener listener =  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Checkable check = ((Checkable) v.findViewById(android.R.id.text1));
				check.toggle();
                // The tag is the row's index in notif_types, set when the row was inflated, and it
                // doubles as the character position in the filter string; setCharAt needs the
                // stored filter to be at least that long.
                int flag = (Integer) v.getTag();
                // A null filter is treated as all seven flags off.
                StringBuilder filterStr = new StringBuilder(managmentActivity.getCentral().getNotificationsFilter() != null ? managmentActivity.getCentral().getNotificationsFilter() : "0000000");
                filterStr.setCharAt(flag, check.isChecked() ? '1' : '0');
                if(flag == 0) { // entries 1 and 2 follow the state of entry 0
                    filtersLL.getChildAt(1).setEnabled(check.isChecked());
                    filtersLL.getChildAt(2).setEnabled(check.isChecked());
                    CheckedTextView dayMode = filtersLL.getChildAt(1).findViewById(android.R.id.text1);
                    CheckedTextView nightMode = filtersLL.getChildAt(2).findViewById(android.R.id.text1);
                    dayMode.setEnabled(check.isChecked());
                    nightMode.setEnabled(check.isChecked());

                    // Rows 1 and 2 keep their own checked state while disabled but are stored as
                    // '0'. For example, with filter "1110000", unchecking row 0 stores "0000000",
                    // and checking it again restores "1110000" because rows 1 and 2 are still
                    // checked.
                    filterStr.setCharAt(1, dayMode.isChecked() && dayMode.isEnabled() ? '1' : '0');
                    filterStr.setCharAt(2, nightMode.isChecked() && nightMode.isEnabled() ? '1' : '0');
                }

                managmentActivity.getCentral().setNotificationsFilter(filterStr.toString());
			}
		};
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		String[] names = getResources().getStringArray(R.array.notif_types);
		int[] colors = getResources().getIntArray(R.array.notif_types_colors);
		// Each row's position in names must match its position in colors and in the filter string.
		for (int i = 0; i < names.length; i++){
			ViewGroup vGroup = (ViewGroup) inflater.inflate(R.layout.i_notif_filter, filtersLL, false);
			vGroup.setTag(i);
			vGroup.setOnClickListener(listener);
			ImageView ivCircle = vGroup.findViewById(R.id.iv_circle);
            ivCircle.setColorFilter(colors[i]);
			CheckedTextView tvText = vGroup.findViewById(android.R.id.text1);
			tvText.setText(names[i]);
			// A filter shorter than i+1 characters leaves row i unchecked instead of failing.
			tvText.setChecked(managmentActivity.getCentral().getNotificationsFilter() != null && managmentActivity.getCentral().getNotificationsFilter().length() >= i + 1 && managmentActivity.getCentral().getNotificationsFilter().charAt(i) == '1');

            if(i == 1 || i == 2) { // entries that depend on entry 0
                // The dependent rows hide their colour circle but keep its space in the layout.
                ivCircle.setVisibility(View.INVISIBLE);
                // They start disabled unless flag 0 is set, which matches what the click listener
                // does when row 0 changes.
                tvText.setEnabled(managmentActivity.getCentral().getNotificationsFilter() != null && managmentActivity.getCentral().getNotificationsFilter().charAt(0) == '1');
            }
			filtersLL.addView(vGroup);
		}
		// Visibility is applied only after every row exists, and the flag is set last so that
		// setupFragment skips a rebuild.
		setupNotifications();
		managmentActivity.areFiltersSetup = true;
	}
	
	public void setupNotifications(){
		if(managmentActivity.getCentral().isNotificationServiceEnabled()){
			enableNotifications();
		} else {
			disableNotifications();
		}
	}
	
	public void disableNotifications(){
		// If the switch was on, unchecking it fires the switch listener, which collapses the
		// filters and clears the stored filter string before the views are hidden.
		alarmsSW.setChecked(false);
		alarmsSW.setVisibility(View.GONE);
		disabledTV.setVisibility(View.VISIBLE);
		filtersLL.setVisibility(View.GONE);
	}
	
	public void enableNotifications(){
		// The switch and the filter list both follow the central's notificationsOn value, and
		// setting the switch here can fire its listener.
		alarmsSW.setChecked(managmentActivity.getCentral().areNotificationsOn());
		alarmsSW.setVisibility(View.VISIBLE);
		disabledTV.setVisibility(View.GONE);
		filtersLL.setVisibility(managmentActivity.getCentral().areNotificationsOn() ? View.VISIBLE : View.GONE);
	}
	
	/******************************
	 ********** INTRO BEGIN *******
	 ******************************/
	public void startNotificationIntro(){
		// Without the activity's blocking view no intro can run, so the method returns without
		// doing anything.
		parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
		if(parentBlockingView == null) return;
		
		// show enabled 
		if(managmentActivity.getCentral().isNotificationServiceEnabled() && !prefs.centralEnabledNotificationIntroShown().get()){
            // Each intro first shows the skip control, then plays its first tooltip, and routes
            // clicks on the blocking view to the same step listener as the overlay.
            dismissIntro();
			startEnabledPushIntro();
			parentBlockingView.setOnClickListener(onEnabledIntroClickListener());
		} else
		// show disabled
		if(!managmentActivity.getCentral().isNotificationServiceEnabled() && !prefs.centralDisabledNotificationIntroShown().get()){
            dismissIntro();
			startDisabledPushIntro();
			parentBlockingView.setOnClickListener(onDisabledIntroClickListener());
		} else 
		// if google play services are available, we should switch on notifications
        if( GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS && managmentActivity.getCentral().isNotificationServiceEnabled() && !switchedAlarms
                ){
            // Runs at most once per fragment instance. Checking the switch fires its listener,
            // which expands the filters and turns notifications on, and clicking row 0 then sets
            // flag 0 and enables rows 1 and 2.
            switchedAlarms = true;
            alarmsSW.setChecked(true);
            // Clicking row 0 toggles it, so it is clicked only while unchecked.
            if (!((Checkable) filtersLL.getChildAt(0).findViewById(android.R.id.text1)).isChecked()) {
                filtersLL.getChildAt(0).callOnClick();
            }
        }
	}
	
	private View.OnClickListener onEnabledIntroClickListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click removes the current tooltip before the step either plays the next one
				// or ends the intro.
				mTutorialHandler.cleanUp();

        switch (introStep) {
          case 0:
            // Step 0: with Play Services, the switch and row 0 are turned on as in
            // startNotificationIntro; without them, the filters are only expanded so the filters
            // tooltip points at visible rows.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
              alarmsSW.setChecked(true);
              if (!((Checkable) filtersLL.getChildAt(0).findViewById(android.R.id.text1)).isChecked()) {
                filtersLL.getChildAt(0).callOnClick();
              }
            } else {
              AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);
            }
            startPushOptionsIntro();
            break;
          case 1:
            // Step 1: filters that were expanded only for the tour are folded away again if the
            // switch stayed off.
            if (!alarmsSW.isChecked()) {
              AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);
            }
            startFinishIntro(true);
            break;
          default:
            // Any later click records the enabled intro as shown and hides the blocking view.
            finishIntro(true);
          }
				introStep++;
			};
		};
	}
	
	private View.OnClickListener onDisabledIntroClickListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTutorialHandler.cleanUp();
				
				// The disabled intro has two steps: the closing tooltip on the stepper's next
				// control, then finishing.
				switch(introStep){
				case 0:
					startFinishIntro(false);
					break;
				default:
					finishIntro(false);
				}
				introStep++;
			};
		};
	}

	// ============= INTRO METHODS ================
	
	private void startEnabledPushIntro() {
		// The overlay and the blocking view each forward clicks to a fresh step listener, and all
		// of these listeners share introStep.
		mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
		mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()));
		mTutorialHandler.setToolTip(new ToolTip()
				.setDescription(getString(R.string.intro_notif_push_device))
				.setGravity(Gravity.TOP));
		parentBlockingView.setVisibility(View.VISIBLE);
		mTutorialHandler.playOn(alarmsSW);		
	}
	
	private void startDisabledPushIntro() {
		String deviceTypeText = getString(R.string.intro_notif_off_device, getString(R.string.gx_soft_name));
		mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
		mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onDisabledIntroClickListener()));
		mTutorialHandler.setToolTip(new ToolTip()
				.setDescription(deviceTypeText)
				.setGravity(Gravity.TOP));
		parentBlockingView.setVisibility(View.VISIBLE);
		mTutorialHandler.playOn(disabledTV);
	}
	private void startPushOptionsIntro() {
		// Plays the filters tooltip on the same TourGuide instance 500 ms after step 0, and the
		// overlay again routes its clicks to the enabled listener.
		introHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()));
				mTutorialHandler.setToolTip(new ToolTip()
						.setDescription(getString(R.string.intro_notif_filters))
						.setGravity(Gravity.TOP))
						.playOn(filtersLL);		
			}
		}, 500);
	}

	private void startFinishIntro(final boolean enabled){
		introHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The big-circle overlay targets the activity's stepper next control, and enabled
				// picks which step listener receives its clicks.
				mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(enabled ? onEnabledIntroClickListener() : onDisabledIntroClickListener()));
				mTutorialHandler.setToolTip(new ToolTip()
						.setDescription(getString(R.string.intro_notif_next_device))
						.setGravity(Gravity.LEFT | Gravity.TOP))
						.playOn(((ManagementActivity)getActivity()).getStepperNextView());		
			}
		}, 500);
	}
	
	private void finishIntro(boolean enabled){
		if(enabled){
			// Only the preference of the intro that ran is set, so startNotificationIntro can
			// still show the other variant when the service state differs.
			prefs.centralEnabledNotificationIntroShown().put(true);
		} else {		
			prefs.centralDisabledNotificationIntroShown().put(true);
		}
		mTutorialHandler.cleanUp();
		// The skip control exists only once dismissIntro has run.
		if(mDismissTutorialHandler != null) mDismissTutorialHandler.cleanUp();
		parentBlockingView.setVisibility(View.GONE);
	}
	
	public void dismissIntro() {
		// Shows the skip tooltip on the activity's skip view, and a click on it ends every intro
		// at once.
		mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), 
				  ((ManagementActivity)getActivity()).getSkipView(), 
				  onSkipClickListener());
	}
	
	
	View.OnClickListener onSkipClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				endIntro();
			}
		};
	}
	
	private void endIntro(){
        // Skipping marks all five intro preferences as shown, including those of other screens, so
        // none of those intros is offered again.
        prefs.moduleInputSelectionIntroShown().put(true);
		prefs.centralDataIntroShown().put(true);
		prefs.centralEnabledNotificationIntroShown().put(true);
		prefs.centralDisabledNotificationIntroShown().put(true);
		prefs.centralModuleIntroShown().put(true);
		mDismissTutorialHandler.cleanUp();
		mTutorialHandler.cleanUp();
		parentBlockingView.setVisibility(View.GONE);
	}

	/******************************
	 ********* INTRO END **********
	 ******************************/
}
