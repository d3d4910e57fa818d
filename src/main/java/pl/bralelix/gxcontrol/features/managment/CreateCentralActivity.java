/*
 * A wizard screen for adding a central. It shows four fixed pages in a pager that cannot be
 * swiped, and the back and next buttons hand control to the presenter. The presenter answers
 * through goToPage, showQrCodeData and the validation and focus callbacks. Each page change hides
 * the keyboard, updates the buttons and animates the stepper dots. Entering the input, data or
 * notification page schedules that page's intro half a second later. Permission results either act
 * at once (manual entry) or set a flag that onResumeFragments consumes (QR scanning).
 */
package pl.bralelix.gxcontrol.features.managment;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.OnClick;
import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.managment.fragment.CentralDataFragment;
import pl.bralelix.gxcontrol.features.managment.fragment.ModuleInputSelectionFragment;
import pl.bralelix.gxcontrol.features.managment.fragment.NotificationsFragment;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;
import pl.bralelix.gxcontrol.util.PhoneNumberUtils;
import pl.bralelix.gxcontrol.util.ViewUtils;
import pl.bralelix.gxcontrol.widget.NonSwipeableViewPager;

public class CreateCentralActivity extends ManagementActivity {

	/**
	 * Page indices compared with pager positions; several methods cast the current fragment based
	 * on them, so they must match the adapter's page order.
	 */
	private final int MODULE_POSITION = 0;
	private final int INPUT_POSITION = 1;
	private final int DATA_POSITION = 2;
	private final int NOTIF_POSITION = 3;

	@BindView(R.id.block_view)
	protected View blockView;

	@BindView(R.id.toolbar)
	protected Toolbar toolbar;
	@BindView(R.id.pager)
	protected NonSwipeableViewPager pager;

	@BindView(R.id.step_back_bt)
	protected Button stepBackBT;
	@BindView(R.id.step_next_bt)
	protected Button stepNextBT;

	@BindView(R.id.skip)
	FrameLayout skip;

	@BindView(R.id.stepper_dots)
	protected ViewGroup stepperDotsVG;

	@Inject
	protected InputMethodManager inputMethodManager;

	private boolean startSmsFragment = false;
	/**
	 * Set when the QR permission result arrives and consumed in the next onResumeFragments, which
	 * then starts QR processing.
	 */
	private boolean startQrFragment = false;
	/**
	 * Stays empty if the phone permission is denied, and is passed on as it is.
	 */
	private String phoneNumber = "";
	/**
	 * Holds the delayed intro callbacks so that onDestroy can remove them all at once.
	 */
	private final Handler introHandler = new Handler();

	@Override
	public View getBlockingView() {
		return blockView;
	}

	@Override
	public View getStepperNextView() {
		return stepNextBT;
	}

	@Override
	public View getSkipView() {
		return skip;
	}


	@Override
	public void setupView() {
		setupToolbar();
		setupViewPager();
		setupStepperDots();
	}

	/**
	 * Only when no central is loaded is the presenter told to start from empty data.
	 */
	@Override
	public void setupCentralData() {

		if (null == central) {
			getPresenter().setupCentralData(null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// The input page asks for the phone permission for manual entry, the presenter for QR scanning
		if (requestCode == ModuleInputSelectionFragment.PERMISSION_SEND_READ_PHONE_STATE) {

			// Stays empty if the permission was denied; the data page still opens with the other
			// fields blank.
			String phone = "";
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				phone = PhoneNumberUtils.getPhone(this);
				phone = PhoneNumberUtils.verifedPhone(phone);
			}
			CentralData centralData = new CentralData(CentralData.Device.GX.getDevice(), "", "", "", phone);
			// The waiting flag is reset before acting, so a repeated result for this request does
			// nothing.
			if (manualPhonePermissionWaiting && getPresenter() != null) {
				manualPhonePermissionWaiting = false;
				showQrCodeData(centralData);
			}
		}
		else if (requestCode == ManagementActivity.PERMISSION_SEND_READ_PHONE_STATE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				phoneNumber = PhoneNumberUtils.getPhone(this);
				phoneNumber = PhoneNumberUtils.verifedPhone(phoneNumber);
			}
			// The QR path only sets a flag here; the scan processing itself starts in
			// onResumeFragments.
			if (qrPhonePermissionWaiting && getPresenter() != null) {
				qrPhonePermissionWaiting = false;
				startQrFragment = true;
			}
		}
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();

		if(startSmsFragment) {
			((ModuleInputSelectionFragment) getCurrentFragment()).startSmsFragment();
			startSmsFragment=false;
		}

		// Processing runs even when phoneNumber is empty because permission was denied.
		if (startQrFragment) {
			getPresenter().processQrData(phoneNumber);
			startQrFragment = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Both actions forward to the main activity once the app is unlocked, then close the
		// wizard.
		if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
			String action = intent.getAction();
			whenAppUnlocked(() -> {
				String imeiOrMac = intent.getStringExtra("imeiOrMac");
				MainActivity_.intent(this).imeiOrMac(imeiOrMac).action(action).initialNavigationRequired(true).start();
				finish();
			});

			// Clearing the action means this intent no longer matches the action if it is read
			// again; only this branch clears it.
			intent.setAction(null);
		} else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
			whenAppUnlocked(() -> {
				MainActivity_.intent(this)
						.action(intent.getAction())
						.initialNavigationRequired(true)
						.start();
				finish();
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The pages' intros still waiting would play on fragments that are gone.
		introHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		super.onCreateOptionsMenu(menu);
		return true;
	}

	protected void setupToolbar() {

		setSupportActionBar(toolbar);
	}

	protected void setupViewPager() {

		pager.setAdapter(pagerAdapter);
		pager.setSwipeEnabled(false);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Starts at 0 to match the first dot, which setupStepperDots marks as active.
			private int oldPosition = 0;

			@Override
			public void onPageSelected(final int position) {

				inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
				pager.clearFocus();

				// The back button is hidden on the first page; the next button is hidden on the
				// first two pages.
				stepBackBT.setVisibility((position == MODULE_POSITION) ? View.INVISIBLE : View.VISIBLE);
				stepNextBT.setVisibility((position == MODULE_POSITION || position == INPUT_POSITION) ? View.INVISIBLE : View.VISIBLE);

				// On the last page, the next button becomes "done" with a check icon.
				stepNextBT.setText((position == NOTIF_POSITION) ? R.string.done : R.string.stepper_next);
				int drawableId = (position == NOTIF_POSITION) ? R.drawable.check_blue_18dp : R.drawable.chevron_right_blue_18dp;
				stepNextBT.setCompoundDrawablesWithIntrinsicBounds(null, null,
						ContextCompat.getDrawable(getApplicationContext(), drawableId), null);

				// getChildAt relies on there being one inflated dot per adapter page.
				final ImageView oldDot = stepperDotsVG.getChildAt(oldPosition).findViewById(R.id.iv_stepper_dot);
				final ImageView newDot = stepperDotsVG.getChildAt(position).findViewById(R.id.iv_stepper_dot);
				animateDotsTransition(oldDot, newDot);

				oldPosition = position;
			}
		});

		// getPagerItemCount returns the last index, so 0 means a single page, and the button shows
		// "done" from the start.
		if (getPagerItemCount() == 0) {
			stepNextBT.setText(R.string.done);
			stepNextBT.setCompoundDrawablesWithIntrinsicBounds(null, null,
					ContextCompat.getDrawable(this, R.drawable.check_blue_18dp), null);
		}
	}

	protected void setupStepperDots() {
		// With attachToRoot set to true, each inflate call appends one dot to the group.
		for (int i = 0; i < pagerAdapter.getCount(); ++i) {
			getLayoutInflater().inflate(R.layout.i_stepper_dot, stepperDotsVG, true);
		}

		// Marks the first dot as active; this needs the adapter to have at least one page.
		ImageView view = stepperDotsVG.getChildAt(0).findViewById(R.id.iv_stepper_dot);
		view.setColorFilter(ContextCompat.getColor(this, R.color.stepper_dot_active));
		ViewUtils.setSizeDimen(this, view, R.dimen.stepper_dot_active, R.dimen.stepper_dot_active);
	}

	@OnClick(R.id.step_back_bt)
	protected void onStepBackClick() {

		getPresenter().goToPrevPage();
	}

	@OnClick(R.id.step_next_bt)
	protected void onStepNextClick() {

		getPresenter().stepperNext();
	}

	@Override
	public void onBackPressed() {

		// Asks for confirmation only when the presenter reports changes; "discard" finishes the
		// activity and "cancel" only closes the dialog.
		if (getPresenter() != null && getPresenter().wasCentralModificationStarted()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt_discard_changes)
					.setNegativeButton(R.string.discard, (dialog, which) -> finish())
					.setNeutralButton(R.string.cancel, null)
					.show();
		} else
			finish();
	}

	@Override
	public void goToPage(int position) {

		// Asking for the current page does nothing, so its intro is not scheduled again.
		if (pager.getCurrentItem() != position) {
			pager.setCurrentItem(position, true);

			if (position == INPUT_POSITION) {
				// The intro runs half a second later and is skipped if another page is current by
				// then.
				introHandler.postDelayed(() -> {
					if (getCurrentFragment() instanceof ModuleInputSelectionFragment) {
						((ModuleInputSelectionFragment) getCurrentFragment()).startQRIntro();
					}
				}, 500L);
			} else if (position == DATA_POSITION) {
				introHandler.postDelayed(() -> {
					if (getCurrentFragment() instanceof CentralDataFragment) {
						((CentralDataFragment) getCurrentFragment()).startCentralDataIntro();
					}
				}, 500L);
			} else if (position == NOTIF_POSITION) {
				introHandler.postDelayed(() -> {
					if (pagerAdapter.getCurrentFragment() instanceof NotificationsFragment) {
						((NotificationsFragment) pagerAdapter.getCurrentFragment()).startNotificationIntro();
					}
				}, 500L);
			}
		}
	}

	@Override
	public Fragment getCurrentFragment() {
		return pagerAdapter.getCurrentFragment();
	}

	@Override
	public Fragment getFragmentAtPosition(int position){
		return pagerAdapter.getItem(position);
	}


	@Override
	public int getPagerCurrentItem() {

		return pager.getCurrentItem();
	}

	@Override
	public int getPagerItemCount() {

		// Returns the index of the last page, not the number of pages: four pages give 3.
		return pagerAdapter.getCount() - 1;
	}

	@Override
	public void showQrCodeData(CentralData data) {

		// Casts the adapter's current fragment right after the switch; if that is not the data
		// page, a ClassCastException follows.
		goToPage(DATA_POSITION);
		((CentralDataFragment) pagerAdapter.getCurrentFragment()).showQrCodeData(data);
	}

	@Override
	public void showQrCodeScanningFailedDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.qr_scan_failed)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	@Override
	public int getDataPosition() { return DATA_POSITION; }

	@Override
	public int getNotificationPosition() { return NOTIF_POSITION; }

	/**
	 * This and the next three callbacks set an error on a field of the data page; if another page
	 * is current, they do nothing.
	 */
	@Override
	public void onNameValidationFailed(final Integer errorMessageRes) {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).nameTIL.setError(getString(errorMessageRes));
		}
	}

	@Override
	public void onImeiOrMacValidationFailed(final Integer errorMessageRes) {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).imeiOrMacTIL.setError(getString(errorMessageRes));
		}
	}

	@Override
	public void onCodeValidationFailed(final Integer errorMessageRes) {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).codeTIL.setError(getString(errorMessageRes));
		}
	}

	@Override
	public void onUserValidationFailed(final Integer errorMessageRes) {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).userTIL.setError(getString(errorMessageRes));
		}
	}

	/**
	 * setErrorEnabled(false) removes the error text and the space it took; like the error
	 * callbacks, these do nothing on other pages.
	 */
	@Override
	public void onNameValidationSuccess() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).nameTIL.setErrorEnabled(false);
		}
	}

	@Override
	public void onImeiOrMacValidationSuccess() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).imeiOrMacTIL.setErrorEnabled(false);
		}
	}

	@Override
	public void onCodeValidationSuccess() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).codeTIL.setErrorEnabled(false);
		}
	}

	@Override
	public void onUserValidationSuccess() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).userTIL.setErrorEnabled(false);
		}
	}

	/**
	 * The focus requests likewise apply only while the data page is current.
	 */
	@Override
	public void focusCodeField() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).codeET.requestFocus();
		}
	}

	@Override
	public void focusImeiOrMacField() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).imeiOrMacET.requestFocus();
		}
	}

	@Override
	public void focusNameField() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).nameET.requestFocus();
		}
	}

	@Override
	public void focusUserField() {

		if (getCurrentFragment() instanceof CentralDataFragment) {
			((CentralDataFragment) getCurrentFragment()).userET.requestFocus();
		}
	}

	/**
	 * Fades the old dot from the active to the inactive color and shrinks it, while the new dot
	 * does the reverse. The color goes through the ImageView's setColorFilter by property name,
	 * and the size is applied on each frame through ViewUtils.
	 */
	private void animateDotsTransition(final ImageView oldDot, final ImageView newDot) {

		final int inactiveColor = ContextCompat.getColor(this, R.color.stepper_dot_inactive);
		final int activeColor = ContextCompat.getColor(this, R.color.stepper_dot_active);
		final int inactiveSize = getResources().getDimensionPixelSize(R.dimen.stepper_dot_inactive);
		final int activeSize = getResources().getDimensionPixelSize(R.dimen.stepper_dot_active);

		ObjectAnimator oldColorAnim = ObjectAnimator.ofObject(oldDot, "colorFilter", new ArgbEvaluator(), activeColor, inactiveColor);
		ObjectAnimator newColorAnim = ObjectAnimator.ofObject(newDot, "colorFilter", new ArgbEvaluator(), inactiveColor, activeColor);

		ValueAnimator oldSizeAnim = ValueAnimator.ofInt(activeSize, inactiveSize);
		oldSizeAnim.addUpdateListener((valueAnimator) -> {
			int val = (Integer) valueAnimator.getAnimatedValue();
			ViewUtils.setSizePx(oldDot, val, val);
		});

		ValueAnimator newSizeAnim = ValueAnimator.ofInt(inactiveSize, activeSize);
		newSizeAnim.addUpdateListener((valueAnimator) -> {
			int val = (Integer) valueAnimator.getAnimatedValue();
			ViewUtils.setSizePx(newDot, val, val);
		});

		AnimatorSet animatorSet = new AnimatorSet();
		// All four animators start together and use the default duration.
		animatorSet.play(oldColorAnim).with(newColorAnim).with(oldSizeAnim).with(newSizeAnim);
		animatorSet.start();
	}
}
