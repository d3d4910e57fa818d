/*
 * Offers three cards, each picking one central module type (GSM_X, GPRS_A or ETHM_A) through the
 * management activity's presenter, and runs a one-time guided intro over those cards. startIntro
 * schedules the intro 200 ms ahead. It highlights the GSM card first, and each click on the
 * overlay or on the activity's blocking view advances introStep to the GPRS card, then the ETHM
 * card, then finishIntro. The TourGuide handlers and the blocking view are fields shared by these
 * steps, so the later steps rely on startGSMIntro having set them. A skip control built in
 * dismissIntro marks this and four other intro flags as shown and removes the intro.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import androidx.cardview.widget.CardView;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.managment.ManagementActivity;
import pl.bralelix.gxcontrol.features.managment.ManagmentFragment;
import pl.bralelix.gxcontrol.util.IntroUtils;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class CentralModuleFragment extends ManagmentFragment {
    /**
     * Stored preference flags; the intro reads centralModuleIntroShown to decide whether to run,
     * and writes it when the intro finishes or is skipped.
     */
    protected Prefs_ prefs;

    protected CardView gsmCV;
    protected CardView gprsCV;
    protected CardView ethmCV;

    /**
     * Counts intro clicks: 0 leads to the GPRS step, 1 to the ETHM step, and any higher value
     * finishes the intro.
     */
    private int introStep = 0;

    private TourGuide mTutorialHandler, mDismissTutorialHandler;
    private View parentBlockingView;
    /**
     * Holds the delayed intro start so that onDestroyView can remove it.
     */
    private final Handler introHandler = new Handler();

    @Override
    public void setupFragment() {

    }

    /**
     * The intro step still waiting is dropped with the views it plays on; a new view starts it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        introHandler.removeCallbacksAndMessages(null);
    }

    void gsmCardViewClicked(){
        managmentActivity.getPresenter().setCentralModule(Version.ModuleType.GSM_X);
    }
    void gprsCardViewClicked(){
        managmentActivity.getPresenter().setCentralModule(Version.ModuleType.GPRS_A);
    }
    void ethmCardViewClicked(){
        managmentActivity.getPresenter().setCentralModule(Version.ModuleType.ETHM_A);
    }

    void startIntro() {
        // The start is posted instead of run at once; if the view is destroyed within the 200 ms,
        // onDestroyView removes the pending start.
        introHandler.postDelayed(this::startGSMIntro, 200);
    }

    /**
     * A new listener is built for each overlay and for the blocking view, but all of them share
     * introStep, so a click on any of them advances the same sequence. For example, introStep 0
     * plays GPRS and becomes 1, the next click plays ETHM and becomes 2, and the next calls
     * finishIntro and becomes 3.
     */
    private View.OnClickListener onIntroClickListener() {
        return view -> {
            // The current highlight is removed before the next step plays on another card.
            mTutorialHandler.cleanUp();
            switch (introStep) {
                case 0:
                    startGPRSIntro();
                    break;
                case 1:
                    startETHMIntro();
                    break;
                default:
                    finishIntro();
            }
            introStep++;
        };
    }

    public void startGSMIntro() {
        // Returns before anything is shown or created once the intro has been finished or skipped.
        if (prefs.centralModuleIntroShown().get()) return;
        // The skip control is set up first, so it is available during every step.
        dismissIntro();
        parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
        // Clicks on the blocking view count as intro clicks too.
        parentBlockingView.setOnClickListener(onIntroClickListener());
        mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_add_gsm))
                        .setGravity(Gravity.BOTTOM));
        // The blocking view is shown for the whole intro; finishIntro and endIntro hide it again.
        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(gsmCV);
    }

    private void startGPRSIntro() {
        // Reuses the handler built in startGSMIntro and only swaps its overlay and tooltip, so
        // startGSMIntro must have run first.
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_add_gprs))
                        .setGravity(Gravity.BOTTOM))
                .playOn(gprsCV);
    }

    private void startETHMIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_add_ethm))
                        .setGravity(Gravity.BOTTOM))
                .playOn(ethmCV);
    }

    private void finishIntro() {
        // Persisting the flag makes later startGSMIntro calls return early.
        prefs.centralModuleIntroShown().put(true);
        mTutorialHandler.cleanUp();
        // The skip handler is cleaned up only if dismissIntro created one.
        if(mDismissTutorialHandler!=null)
        mDismissTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }

    protected void dismissIntro() {
        // Builds the skip control on the activity's skip view; clicking it runs endIntro.
        mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), ((ManagementActivity) getActivity()).getSkipView(), onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return view -> endIntro();
    }

    private void endIntro() {
        // All five flags are set, so skipping here also suppresses the module input, central data
        // and both notification intros.
        prefs.moduleInputSelectionIntroShown().put(true);
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);
        prefs.centralModuleIntroShown().put(true);
        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }
}
