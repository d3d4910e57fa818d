/*
 * Edits a central's name, IMEI or MAC, access code and user in a form, and keeps the Central
 * object in step with what is typed. setupFragment asks the activity's presenter to set the
 * fragment up, and setupView then takes the central with a default user and a default code. It
 * switches the form to MAC mode when central.isEthmA() is true and fills the fields. It also
 * attaches focus listeners, which send a field to the presenter for verification when focus leaves
 * it, and text watchers, which write cleaned values back into the central. A default code is shown
 * as an asterisk placeholder that the first focus clears. showQrCodeData fills the form from a
 * scan. A click-driven intro, stepped by introStep and two TourGuide handlers, runs once and is
 * recorded in prefs.
 */
package pl.bralelix.gxcontrol.features.managment.fragment;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.noties.debug.Debug;

import java.util.Locale;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity;
import pl.bralelix.gxcontrol.features.managment.ManagementActivity;
import pl.bralelix.gxcontrol.features.managment.ManagementPresenter;
import pl.bralelix.gxcontrol.features.managment.ManagmentFragment;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.util.IntroUtils;
import pl.bralelix.gxcontrol.util.MaskedWatcher;
import pl.bralelix.gxcontrol.util.NewValueWatcher;
import pl.bralelix.gxcontrol.util.RemovingToEndWatcher;
import pl.bralelix.gxcontrol.util.SubmitHelper;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class CentralDataFragment extends ManagmentFragment {

    public TextInputEditText codeET;
    public TextInputEditText userET;
    public TextInputLayout codeTIL;
    public TextInputLayout userTIL;
    protected ImageButton house;
    public TextInputLayout nameTIL;
    public TextInputEditText nameET;
    public TextInputLayout imeiOrMacTIL;
    public TextInputEditText imeiOrMacET;


    public LinearLayout parentView;

    protected Prefs_ prefs;
    protected ViewGroup icons;
    protected InputMethodManager inputMethodManager;
    private TourGuide mTutorialHandler;
    private TourGuide mDismissTutorialHandler;
    /**
     * Index of the next intro step: 0 shows the user field, 1 the icon row, 2 the stepper's next
     * button, and 3 or more finishes. Each intro click advances it by one.
     */
    private int introStep = 0;
    private View parentBlockingView;

    protected ViewGroup centralData;
    /**
     * Cleared by setupView so that later onResume calls do not request setup again.
     */
    private boolean isSetupFragmentRequired = true;

    /**
     * The three masks are shared instances; the code mask is attached and detached at runtime, so
     * removal must always pass this same object.
     */
    protected final TextWatcher codeFormatTextWatcher = new MaskedWatcher("HH HH HH HH HH HH HH HH");

    protected final TextWatcher imeiFormatTextWatcher = new MaskedWatcher("##-######-######-#");

    protected final TextWatcher macFormatTextWatcher = new MaskedWatcher("HH:HH:HH:HH:HH:HH");

    /**
     * Set from central.isEthmA(). It selects MAC instead of IMEI formatting, a numeric password
     * user field, verifyCentralMac over verifyCentralImei, and the intro texts.
     */
    private boolean isETHM = false;
    /**
     * False while the code field still shows the placeholder or stored value; the first focus gain
     * clears the field and sets it. Both flags survive recreation through the instance state.
     */
    boolean codeEdited = false;
    boolean userEdited = false;

    String defaultUser = "";

    /**
     * All bound view fields must be non-null, and defCode and defaultUser must be non-null,
     * because isEmpty is called on both.
     */
    public void setupView(Central central, String defaultUser, String defCode) {
        isSetupFragmentRequired = false;
        isETHM = central.isEthmA();

        if (isETHM) {
            imeiOrMacET.setInputType(InputType.TYPE_CLASS_TEXT);
            // 17 is the length of the MAC mask: six pairs plus five colons.
            imeiOrMacET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
            imeiOrMacTIL.setHint(getString(R.string.mac));
            userET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            userET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            userTIL.setHint(getString(R.string.main_user));
        }

        // Clears any validation errors left on the form when it is used for creating a central.
        if (getActivity() instanceof CreateCentralActivity) {
            nameTIL.setError(null);
            nameTIL.setErrorEnabled(false);
            imeiOrMacTIL.setError(null);
            imeiOrMacTIL.setErrorEnabled(false);
            codeTIL.setError(null);
            codeTIL.setErrorEnabled(false);
            userTIL.setError(null);
            userTIL.setErrorEnabled(false);
        }
        this.defaultUser = defaultUser;
        if (central.getId() == null) {
            codeET.addTextChangedListener(codeFormatTextWatcher);
        } else {
            // The default code is shown masked instead of in plain text
            if (central.getCode().equals(defCode)) {
                codeET.setText("** ** ** ** ** ** ** **");
            } else {
                codeET.setText(central.getCode());
            }
            userET.setText(central.getUser());

        }

        nameET.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                // The view fields are nulled in onDestroyView, and a focus change can still arrive
                // afterwards.
                if (nameET == null) return;
                getActivityPresenter().verifyCentralName(nameET.getText().toString().trim());
            }
        });

        imeiOrMacET.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if (imeiOrMacET == null) return;
                if (!isETHM) {
                    // Dashes are stripped so the presenter gets bare digits: the mask
                    // "##-######-######-#" holds 2+6+6+1 = 15 of them.
                    getActivityPresenter().verifyCentralImei(imeiOrMacET.getText().toString().trim().replace("-", ""));
                } else {
                    getActivityPresenter().verifyCentralMac(imeiOrMacET.getText().toString().trim().replace(":", ""));
                }
            }
        });

        codeET.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !codeEdited) {
                codeEdited = true;
                codeET.setText("");
                // A new central has the mask attached already; removing first keeps it attached once.
                codeET.removeTextChangedListener(codeFormatTextWatcher);
                codeET.addTextChangedListener(codeFormatTextWatcher);
            } else if (!hasFocus) {
                if (codeET == null) return;
                // Leaving the field empty with a default code present puts the placeholder back,
                // with the mask detached and codeEdited reset, and skips verification. Anything
                // else is verified as typed.
                if (!defCode.isEmpty() && codeET.getText().toString().isEmpty()) {
                    codeEdited = false;
                    codeET.removeTextChangedListener(codeFormatTextWatcher);
                    codeET.setText("** ** ** ** ** ** ** **");
                } else {
                    getActivityPresenter().verifyCentralCode(codeET.getText().toString().trim());
                }
            }
        });

        // Captured by the user focus listener and the user value watcher below.
        final String defUser = defaultUser;

        userET.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !userEdited) {
                userEdited = true;
                userET.setText("");
            } else if (!hasFocus) {
                if (userET == null) return;
                // Same rule as the code field: an empty field with a default user goes back to the
                // default, and the next focus clears it again.
                if (!defUser.isEmpty() && userET.getText().toString().isEmpty()) {
                    userEdited = false;
                    userET.setText(defUser);
                } else {
                    getActivityPresenter().verifyCentralUser(userET.getText().toString().trim(), isETHM);
                }
            }
        });

        // Every setupView call adds these watchers to the views; TextView keeps each watcher
        // added, so they run on every later edit.
        imeiOrMacET.addTextChangedListener(new RemovingToEndWatcher());
        codeET.addTextChangedListener(new RemovingToEndWatcher());
        imeiOrMacET.addTextChangedListener(isETHM ? macFormatTextWatcher : imeiFormatTextWatcher);

        nameET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String name) {
                central.setName(name.trim());
            }
        });

        imeiOrMacET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String imei) {
                // Uppercased and reduced to hex characters, so "a1:b2:c3:d4:e5:f6" is stored as
                // "A1B2C3D4E5F6" and an IMEI keeps only its digits.
                String imeiV = imei.toUpperCase(Locale.getDefault()).replaceAll("[^A-F0-9]", "");
                central.setImeiOrMac(imeiV);
            }
        });

        codeET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String code) {
                String codeV = code.toUpperCase(Locale.getDefault()).replaceAll("[^A-F0-9]", "");
                // The placeholder "** ** ** ** ** ** ** **" cleans to an empty string, so while it
                // is shown the central keeps defCode as its code.
                central.setCode(codeV.isEmpty() ? defCode : codeV);
            }
        });

        userET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String user) {
                // Keeps digits only; "12 34a" gives "1234". An empty result falls back to the
                // default user.
                String userV = user.toUpperCase(Locale.getDefault())
                        .replaceAll("[^0-9]", "");
                central.setUser(userV.isEmpty() ? defUser : userV);
            }
        });

        // Enter on the last field hides the keyboard and then validates the whole form.
        SubmitHelper.submitByEnter(userET, () -> {
            hideKeyboard();
            validate();
        });

        // These writes come after the watchers are attached, so the watchers are notified of them.
        // The icon matching central.getIcon() is found by its string tag and drawn from the blue
        // icon array to mark it selected.
        nameET.setText(central.getName());
        imeiOrMacET.setText(central.getImeiOrMac());
        codeET.setText(!defCode.isEmpty() && defCode.equals(central.getCode()) ? "** ** ** ** ** ** ** **"
                : central.getCode());
        userET.setText(!defaultUser.isEmpty() && defaultUser.equals(central.getUser()) ? defaultUser
                : central.getUser());
        ((ImageButton) icons.findViewWithTag(String.valueOf(central.getIcon())))
                .setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_blue_36dp)
                        .getDrawable(central.getIcon()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs setup only until setupView has been called once.
        if (isSetupFragmentRequired) {
            setupFragment();
        }
    }

    @Override
    public void setupFragment() {
        getActivityPresenter().setupCentralDataFragment(this);
    }

    /**
     * The selected button is greyed using the icon index read before presenter.iconClicked, and
     * the clicked button is drawn blue using the index read after it. The two reads can differ if
     * the presenter changes the selection.
     */
    protected void onIconClick(View view) {
        ((ImageButton) icons.findViewWithTag(String.valueOf(managmentActivity.getCentral().getIcon())))
                .setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_lightgrey_36dp)
                        .getDrawable(managmentActivity.getCentral().getIcon()));
        getActivityPresenter().iconClicked(view);
        ((ImageButton) view).setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_blue_36dp)
                .getDrawable(managmentActivity.getCentral().getIcon()));
    }

    public void hideKeyboard() {
        try {
            // getActivity() or getCurrentFocus() may be null; the resulting exception is caught
            // and only logged.
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Debug.i("No access to keyboard.");
        }
    }

    public void showQrCodeScanningFailedDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.qr_scan_failed)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Fills the form from scanned data. The code mask is re-added once, and codeEdited is set so
     * that the next focus does not clear the scanned code.
     */
    public void showQrCodeData(CentralData centralData) {
        if (!centralData.getImeiOrMac().isEmpty()) {
            Toast.makeText(getActivity(), R.string.qr_scan_success_device,
                    Toast.LENGTH_SHORT).show();
        }
        codeET.removeTextChangedListener(codeFormatTextWatcher);
        codeET.addTextChangedListener(codeFormatTextWatcher);
        nameET.setText(centralData.getName());
        imeiOrMacET.setText(centralData.getImeiOrMac());
        // The code field takes the scan's id value.
        codeET.setText(centralData.getId());

        String user;
        // User precedence: text already typed, then a non-empty default user, then the scanned
        // user. In MAC mode the user field is left unchanged.
        if (!userET.getText().toString().trim().equals("")) {
            user = userET.getText().toString().trim();
        } else {
            if (defaultUser != null && !defaultUser.isEmpty()) {
                user = defaultUser;
            } else {
                user = centralData.getUser();
            }
        }

        if (!isETHM){
            userET.setText(user);
        }

        codeEdited = true;

        updateCentralData(centralData);
    }

    /**
     * Copies a scanned value into the central only where that property is still null or empty, so
     * existing values win.
     */
    private void updateCentralData(CentralData centralData) {
        if (managmentActivity.getCentral().getImeiOrMac() == null || managmentActivity.getCentral().getImeiOrMac().isEmpty()) {
            managmentActivity.getCentral().setImeiOrMac(centralData.getImeiOrMac());
        }

        if (managmentActivity.getCentral().getCode() == null || managmentActivity.getCentral().getCode().isEmpty()) {
            managmentActivity.getCentral().setCode(centralData.getId());
        }

        if (managmentActivity.getCentral().getUser() == null || managmentActivity.getCentral().getUser().isEmpty()) {
            managmentActivity.getCentral().setUser(centralData.getUser());
        }


        if (managmentActivity.getCentral().getName() == null || managmentActivity.getCentral().getName().isEmpty()) {
            managmentActivity.getCentral().setName(centralData.getName());
        }
    }

    /**
     * Both "-" and ":" are stripped from the device field, so IMEI and MAC input reach the
     * presenter without separators.
     */
    public void validate() {
        getActivityPresenter().validate(nameET.getText().toString().trim(),
                imeiOrMacET.getText().toString().trim().replace("-", "").replace(":", ""),
                codeET.getText().toString().trim(),
                userET.getText().toString().trim(),
                isETHM);
    }

    private ManagementPresenter getActivityPresenter() {
        return managmentActivity.getPresenter();
    }


    private View.OnClickListener onIntroClickListener() {
        // Each call builds a new listener, but all of them share the introStep field. The current
        // overlay is removed before the next step is shown.
        return view -> {
            mTutorialHandler.cleanUp();

            switch (introStep) {
                case 0:
                    startUserIntro();
                    break;
                case 1:
                    startHouseIntro();
                    break;
                case 2:
                    startNextIntro();
                    break;
                default:
                    finishIntro();
            }

            introStep++;
        };
    }

    public void startCentralDataIntro() {
        // Runs at most once per installation state, as recorded in prefs.
        if (prefs.centralDataIntroShown().get()) {
            return;
        }

        dismissIntro();

        // Requires the host to be a ManagementActivity. Clicks on the blocking view advance the
        // intro just like clicks on the overlay.
        parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
        parentBlockingView.setOnClickListener(onIntroClickListener());

        mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
        mTutorialHandler.setOverlay(
                IntroUtils.getRectangleOverlay(onIntroClickListener()));
        mTutorialHandler.setToolTip(
                new ToolTip().setDescription(getString(isETHM ? R.string.intro_data_central_manually_mac : R.string.intro_data_central_manually))
                        .setGravity(Gravity.BOTTOM));
        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(centralData);
    }

    private void startUserIntro() {
        mTutorialHandler.setOverlay(
                IntroUtils.getRectangleOverlay(onIntroClickListener()));
        mTutorialHandler.setToolTip(
                new ToolTip().setDescription(getString(isETHM ? R.string.intro_data_user : R.string.intro_data_module_phone_number))
                        .setGravity(Gravity.BOTTOM)
        ).playOn(userET);
    }

    private void startHouseIntro() {
        mTutorialHandler.setOverlay(
                IntroUtils.getRectangleOverlay(onIntroClickListener()));
        mTutorialHandler.setToolTip(
                new ToolTip().setDescription(getString(R.string.intro_data_icon_device))
                        .setGravity(Gravity.TOP)
        ).playOn(icons);
    }

    private void startNextIntro() {
        mTutorialHandler.setOverlay(
                IntroUtils.getBigCircleOverlay(onIntroClickListener()));
        mTutorialHandler.setToolTip(
                new ToolTip().setDescription(getString(R.string.intro_data_next))
                        .setGravity(Gravity.TOP | Gravity.LEFT)
        ).playOn(((ManagementActivity) getActivity()).getStepperNextView());
    }

    private void finishIntro() {
        // Normal completion marks only this fragment's intro as shown, whereas skipping through
        // endIntro marks all five management intros.
        prefs.centralDataIntroShown().put(true);
        mTutorialHandler.cleanUp();
        if (mDismissTutorialHandler != null) {
            mDismissTutorialHandler.cleanUp();
        }
        parentBlockingView.setVisibility(View.GONE);
    }

    public void dismissIntro() {
        // Sets up the skip control and its handler before the first tutorial step appears.
        mDismissTutorialHandler = IntroUtils.getSkipIntro(
                getActivity(),
                ((ManagementActivity) getActivity()).getSkipView(),
                onSkipClickListener()
        );
    }

    View.OnClickListener onSkipClickListener() {
        return view -> endIntro();
    }

    private void endIntro() {
        prefs.moduleInputSelectionIntroShown().put(true);
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);
        prefs.centralModuleIntroShown().put(true);

        // Both handlers and the blocking view are set by startCentralDataIntro, which is what
        // shows the skip control.
        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }
}
