/*
 * Lets the user choose how central data is entered: by QR scan through the presenter, by SMS
 * through an SmsDataFragment added to the fragment manager, or manually with a CentralData
 * prefilled with the device's phone number when it can be read. setupFragment hands this fragment
 * to the presenter and greys out and disables the SMS card when the SIM is not ready. setupView
 * hides the SMS card for ETHM_A centrals. Manual entry first needs READ_PHONE_STATE and flags the
 * activity as waiting while that permission is requested. A one-time guided intro steps through
 * the QR, SMS and manual cards, sharing introStep, the TourGuide handlers and the activity's
 * blocking view, and skips the SMS step for ETHM.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.managment.ManagementActivity;
import pl.bralelix.gxcontrol.features.managment.ManagmentFragment;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.features.managment.sms.SmsDataFragment;
import pl.bralelix.gxcontrol.features.managment.sms.SmsDataFragment_;
import pl.bralelix.gxcontrol.util.IntroUtils;
import pl.bralelix.gxcontrol.util.PhoneNumberUtils;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class ModuleInputSelectionFragment extends ManagmentFragment {
    /**
     * Request code sent with the READ_PHONE_STATE request so that its result can be told apart
     * from other permission results.
     */
    public static final int PERMISSION_SEND_READ_PHONE_STATE = 124;
    protected Prefs_ prefs;

    protected CardView smsDataCV;
    protected CardView qrDataCV;
    protected CardView manualDataCV;

    private int introStep = 0;
    /**
     * Set by setupView; when true, the SMS card is hidden and the intro skips its SMS step.
     */
    private boolean isETHM = false;

    private TourGuide mTutorialHandler, mDismissTutorialHandler;
    private View parentBlockingView;

    void qrCardViewClicked() {
        managmentActivity.getPresenter().goToQrScan();
    }

    void smsCardViewClicked() {
        startSmsFragment();
    }

    void manualCardViewClicked() {
        requestPhoneStateReadPermission();
    }

    public void setupView(Central central) {
        // Compares the central type key with the ETHM_A key; any other type keeps the SMS card
        // visible.
        isETHM = central.getVersion().getCentralType() == Version.ModuleType.ETHM_A.getKey();
        smsDataCV.setVisibility(isETHM ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setupFragment() {
        managmentActivity.getPresenter().setupModuleInputSelectionFragment(this);

        TelephonyManager tManager = (TelephonyManager)
                getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Only the listed states change the card, and other SIM states leave it unchanged. For
        // example, SIM_STATE_ABSENT disables it and colours it event_gray, while SIM_STATE_READY
        // enables it and restores colorPrimary.
        switch (tManager.getSimState()) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                smsDataCV.setClickable(false);
                smsDataCV.setEnabled(false);
                smsDataCV.setCardBackgroundColor(getContext().getResources().getColor(R.color.event_gray));
                break;
            case TelephonyManager.SIM_STATE_READY:
                smsDataCV.setClickable(true);
                smsDataCV.setEnabled(true);
                smsDataCV.setCardBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                break;
        }

    }

    public void requestPhoneStateReadPermission() {
        TelephonyManager tManager = (TelephonyManager)
                getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = "";
        // When the SIM state is unknown, no permission is requested and the phone number stays
        // empty.
        boolean simStateUnknown = tManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN;
        if (!simStateUnknown) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Marks on the activity that manual entry is waiting for this permission, then
                // returns without showing any data.
                managmentActivity.manualPhonePermissionWaiting = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_SEND_READ_PHONE_STATE);
                return;
            } else {
                if (managmentActivity.getPresenter() != null) {
                    // The number is read only when a presenter exists and is passed through
                    // verifedPhone; otherwise it stays empty.
                    phoneNumber = PhoneNumberUtils.verifedPhone(PhoneNumberUtils.getPhone(managmentActivity));
                }
            }
        }
        // Only the device type and the phone number are filled; the other three fields are empty
        // strings.
        CentralData centralData = new CentralData(
                CentralData.Device.GX.getDevice(),
                "",
                "",
                "",
                phoneNumber);
        managmentActivity.showQrCodeData(centralData);
    }

    public void startSmsFragment() {
        // The first click adds an SmsDataFragment under the tag "sms_fragment" with no container.
        // Later clicks reuse it and call startSmsAuthorization directly.
        if (fragment != null) {
            fragment.startSmsAuthorization();
        } else {
            fragment = new SmsDataFragment_();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(fragment, "sms_fragment");
            transaction.commit();
        }
    }

    /**
     * Kept between clicks so that this fragment adds the SMS fragment only once.
     */
    private SmsDataFragment fragment;

    private View.OnClickListener onIntroClickListener() {
        // Non-ETHM trace: 0 plays SMS and becomes 1, 1 plays manual and becomes 2, and 2 finishes.
        // For ETHM, a click at 0 raises introStep to 1, falls into case 1 to play manual, and the
        // final increment makes it 2, so the next click finishes.
        return view -> {
            mTutorialHandler.cleanUp();
            switch (introStep) {
                case 0:
                    if (!isETHM) {
                        startSMSIntro();
                        break;
                    } else
                        // ETHM has no SMS option, so go straight to the manual step
                        introStep++;
                case 1:
                    startManualIntro();
                    break;
                default:
                    finishIntro();
            }
            introStep++;
        };
    }

    private void startSMSIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.add_download_intro))
                        .setGravity(Gravity.BOTTOM))
                .playOn(smsDataCV);
    }

    public void startQRIntro() {
        // Returns before anything is created once the intro has been finished or skipped.
        if (prefs.moduleInputSelectionIntroShown().get()) return;
        // The skip control is set up first, so it is available during every step.
        dismissIntro();
        parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
        // Clicks on the blocking view advance the intro like clicks on the overlay.
        parentBlockingView.setOnClickListener(onIntroClickListener());
        mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_data_qr_device))
                        .setGravity(Gravity.BOTTOM));
        parentBlockingView.setVisibility(View.VISIBLE);
        // The QR card is highlighted first; the later steps reuse this handler, so this method
        // must run before them.
        mTutorialHandler.playOn(qrDataCV);
    }

    private void startManualIntro() {
        // Swaps only the overlay and tooltip of the handler built in startQRIntro.
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.add_manually_intro))
                        .setGravity(Gravity.BOTTOM))
                .playOn(manualDataCV);
    }

    private void finishIntro() {
        // Persisting the flag makes later startQRIntro calls return early.
        prefs.moduleInputSelectionIntroShown().put(true);
        mTutorialHandler.cleanUp();
        if (mDismissTutorialHandler != null)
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
        // All five flags are set, so skipping here also suppresses the central module, central
        // data and both notification intros.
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
