package pl.bralelix.gxcontrol.features.managment;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.managment.fragment.CentralDataFragment;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;

/**
 * Edits a saved central: its data and its notification filters, on two tabs. Saving validates the
 * data, checks it with the push server, registers or unregisters the device as the changes need
 * and stores the central.
 */
public class ModifyCentralActivity extends ManagementActivity {

    private static final int DATA_POSITION = 0;
    private static final int NOTIF_POSITION = 1;

    protected Long centralId;

    protected Toolbar toolbar;
    protected TabLayout tabLayout;
    protected ViewPager pager;

    @Override
    public void setupCentralData() {
        if (central == null) {
            getPresenter().setupCentralData(centralId);
        }
    }

    @Override
    public void setupView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabLayout.getTabAt(i).setIcon(pagerAdapter.getPageIcon(i));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_central, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            getPresenter().validateCentralData();
            return true;
        }
        if (item.getItemId() == R.id.action_qr) {
            getPresenter().qrCodeAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getPresenter() != null && getPresenter().wasCentralModified()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.prompt_discard_changes)
                    .setNegativeButton(R.string.discard, (dialog, which) -> finish())
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public int getPagerCurrentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public Fragment getFragmentAtPosition(int position) {
        return pagerAdapter.getItem(position);
    }

    @Override
    public Fragment getCurrentFragment() {
        return pagerAdapter.getCurrentFragment();
    }

    @Override
    public int getNotificationPosition() {
        return NOTIF_POSITION;
    }

    @Override
    public int getDataPosition() {
        return DATA_POSITION;
    }

    @Override
    public void goToPage(int page) {
        pager.setCurrentItem(page, true);
    }

    @Override
    public int getPagerItemCount() {
        return pagerAdapter.getCount() - 1;
    }

    /**
     * The data page, which the validation results go to whichever tab is showing.
     */
    private CentralDataFragment getDataFragment() {
        return (CentralDataFragment) getFragmentAtPosition(DATA_POSITION);
    }

    @Override
    public void onCodeValidationSuccess() {
        getDataFragment().codeTIL.setErrorEnabled(false);
    }

    @Override
    public void onCodeValidationFailed(Integer msgId) {
        goToPage(DATA_POSITION);
        getDataFragment().codeTIL.setError(getString(msgId));
    }

    @Override
    public void onUserValidationSuccess() {
        getDataFragment().userTIL.setErrorEnabled(false);
    }

    @Override
    public void onUserValidationFailed(Integer msgId) {
        goToPage(DATA_POSITION);
        getDataFragment().userTIL.setError(getString(msgId));
    }

    @Override
    public void onImeiOrMacValidationSuccess() {
        getDataFragment().imeiOrMacTIL.setErrorEnabled(false);
    }

    @Override
    public void onImeiOrMacValidationFailed(Integer msgId) {
        goToPage(DATA_POSITION);
        getDataFragment().imeiOrMacTIL.setError(getString(msgId));
    }

    @Override
    public void onNameValidationSuccess() {
        getDataFragment().nameTIL.setErrorEnabled(false);
    }

    @Override
    public void onNameValidationFailed(Integer msgId) {
        goToPage(DATA_POSITION);
        getDataFragment().nameTIL.setError(getString(msgId));
    }

    @Override
    public void focusCodeField() {
        getDataFragment().codeET.requestFocus();
    }

    @Override
    public void focusUserField() {
        getDataFragment().userET.requestFocus();
    }

    @Override
    public void focusNameField() {
        getDataFragment().nameET.requestFocus();
    }

    @Override
    public void focusImeiOrMacField() {
        getDataFragment().imeiOrMacET.requestFocus();
    }

    @Override
    public View getStepperNextView() {
        return null;
    }

    @Override
    public View getBlockingView() {
        return null;
    }

    @Override
    public View getSkipView() {
        return null;
    }

    @Override
    public void showQrCodeScanningFailedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.qr_scan_failed)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showQrCodeData(CentralData data) {
        goToPage(DATA_POSITION);
        getDataFragment().showQrCodeData(data);
    }
}
