/*
 * Screen for one connected central. onCreate asks the presenter to load the central by id;
 * setupViews shows a blocking downloading dialog and binds CentralCommunicationService. The
 * service's connection callback starts the session with the presenter's central and the address.
 * The presenter then drives the screen through the public methods: it fills the four-tab pager,
 * unlocks the drawer, sets tab counters, hides the dialog and starts or stops the inactivity
 * logout. The fragments, the counters and the title list share one index per tab, so all three
 * must keep the order of the tab constants.
 */
package pl.bralelix.gxcontrol.features.central;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.net.InetSocketAddress;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.central.fragment.EventsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.InputsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.OutputsFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.TroublesFragment_;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.util.IntroUtils;
import pl.bralelix.gxcontrol.widget.ProgressDialogBuilder;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The screen of one central: binds CentralCommunicationService, which runs the session with the
 * central at the given address, and shows its inputs, outputs, troubles and events in four tabs.
 */
@RequiresPresenter(CentralPresenter.class)
public class CentralActivity extends SecuredActivity<CentralPresenter> implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tab positions. They index fragments, counters and the title array in updateTabTitle; the
     * events position also triggers resetEventCount.
     */
    private static final int INPUTS_TAB = 0;
    private static final int OUTPUTS_TAB = 1;
    private static final int TROUBLES_TAB = 2;
    private static final int EVENTS_TAB = 3;

    /**
     * Used in onCreate and when the service connects, so they have to hold values by then.
     */
    protected Long centralId;
    protected InetSocketAddress address;

    protected Toolbar toolbar;
    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    protected TabLayout tabLayout;
    protected ViewPager pager;
    protected ImageView logoIV;

    /**
     * Null until the service connects and again after it disconnects, so callers have to check it.
     */
    public CentralCommunicationService centralCommunicationService;

    private final CentralFragment[] fragments = new CentralFragment[4];
    /**
     * Last count per tab, kept so titles can be rebuilt after the tabs are created.
     */
    private final int[] counters = new int[4];
    private AlertDialog downloadingDataDialog;
    private ActionMode actionMode;
    private boolean switchingPage;
    /**
     * Holds the result of bindService. unbindService is called only when this is true, because
     * unbinding a connection that was never bound throws.
     */
    private boolean bound;
    private TourGuide tourGuide;
    /**
     * Bound to the main looper, so the logout runs on the UI thread.
     */
    private final Handler inactivityHandler = new Handler(Looper.getMainLooper());
    private boolean inactivityTimeoutStarted;
    /**
     * Reads the presenter only when it fires, then logs out through it.
     */
    private final Runnable inactivityTimeout = () -> getPresenter().logout();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's CentralServiceBinder. The session starts as soon as
            // the service is available, using the presenter's central at that moment.
            centralCommunicationService = ((CentralCommunicationService.CentralServiceBinder) binder).getService();
            centralCommunicationService.startCentralConnection(getPresenter().getCentral(), address);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            centralCommunicationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the central for centralId through the presenter; view setup and binding happen in
        // setupViews.
        getPresenter().loadCentralFromDb(centralId);
    }

    /**
     * Called once the views are bound.
     */
    protected void setupViews() {
        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer stays locked closed until setDrawerButton unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Not cancelable, so it stays up until the presenter calls hideDownloadingDataDialog or
        // the activity is destroyed.
        downloadingDataDialog = new ProgressDialogBuilder(this).setMessage(R.string.downloading).setCancelable(false).show();
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then starts the
        // session.
        bound = bindService(new Intent(this, CentralCommunicationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending logout first, so it can't fire on a destroyed screen.
        stopInactivityTimeout();
        if (downloadingDataDialog != null) {
            downloadingDataDialog.dismiss();
        }
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch pushes the logout back by a full timeout, but only once
        // startInactivityTimeout has been called; before that, touches start nothing.
        if (inactivityTimeoutStarted) {
            startInactivityTimeout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.central, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // Help is chosen by the fragment of the page shown now.
            getPresenter().prepareHelpPopup(fragments[pager.getCurrentItem()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        getPresenter().onDrawerNavigation(item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it logs out through the presenter instead of
        // just finishing.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            getPresenter().logout();
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Kept so a page change can finish it and updateActionMode can invalidate it.
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void updateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * True only during the actionMode.finish call in onPageSelected. Code reacting to the end of
     * the action mode can use it to tell a page switch from the user closing it.
     */
    public boolean isSwitchingPage() {
        return switchingPage;
    }

    public void hideDownloadingDataDialog() {
        if (downloadingDataDialog != null) {
            // Nulled so a later call or onDestroy does not dismiss it twice.
            downloadingDataDialog.dismiss();
            downloadingDataDialog = null;
        }
    }

    public void setupViewPager() {
        // The inputs, outputs and troubles fragments get the presenter's user; the events fragment
        // is built without one.
        fragments[INPUTS_TAB] = InputsFragment_.builder().user(getPresenter().getUser()).build();
        fragments[OUTPUTS_TAB] = OutputsFragment_.builder().user(getPresenter().getUser()).build();
        fragments[TROUBLES_TAB] = TroublesFragment_.builder().user(getPresenter().getUser()).build();
        fragments[EVENTS_TAB] = EventsFragment_.builder().build();
        // A limit of 3 keeps all four fragments attached, so no page is destroyed when it goes off
        // screen.
        pager.setOffscreenPageLimit(fragments.length - 1);
        // Only the current page's fragment is resumed; getItem hands out the instances in the
        // fragments array instead of new ones.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the selection stays when the action mode ends because the page changes
                switchingPage = true;
                if (actionMode != null) {
                    actionMode.finish();
                }
                switchingPage = false;
                // Opening the events tab clears its count through the presenter.
                if (position == EVENTS_TAB) {
                    getPresenter().resetEventCount();
                }
                // Rebuilds the options menu and rechecks the logo for the new page.
                invalidateOptionsMenu();
                updateLogoVisibilityOnCurrentPage();
            }
        });
        // The tabs exist only from here, so the loop below re-applies counters that were set while
        // getTabAt still returned null.
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < counters.length; i++) {
            updateTabTitle(i);
        }
        // On first run only, this calls the intro's click listener with no view to start the
        // intro; cleanUpIntro(true) sets the preference that stops it.
        if (!prefs.centralConnectionIntroShown().get()) {
            getPresenter().onIntroClickListener().onClick(null);
        }
    }

    public void setDrawerButton() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The toggle puts the drawer button in the toolbar, and syncState sets its icon to the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    public void setUpDrawer(String centralName, String userName) {
        // Header 0 is the drawer header that holds the central and user name views.
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.tv_central_name)).setText(centralName);
        ((TextView) header.findViewById(R.id.tv_user_name)).setText(userName);
    }

    public void setupNavigation(String centralName) {
        getSupportActionBar().setTitle(centralName);
    }

    /**
     * Logs out after Config.INACTIVITY_TIMEOUT without the user touching the screen.
     */
    public void startInactivityTimeout() {
        // Removing first keeps at most one pending logout; the new one counts the full
        // Config.INACTIVITY_TIMEOUT from now.
        inactivityHandler.removeCallbacks(inactivityTimeout);
        inactivityHandler.postDelayed(inactivityTimeout, Config.INACTIVITY_TIMEOUT);
        // Lets onUserInteraction restart the countdown.
        inactivityTimeoutStarted = true;
    }

    public void stopInactivityTimeout() {
        inactivityHandler.removeCallbacks(inactivityTimeout);
        // Also stops onUserInteraction from restarting the countdown.
        inactivityTimeoutStarted = false;
    }

    public void setInputAlarmCounter(int count) {
        setCounter(INPUTS_TAB, count);
    }

    public void setTroubleCounter(int count) {
        setCounter(TROUBLES_TAB, count);
    }

    public void setEventCounter(int count) {
        setCounter(EVENTS_TAB, count);
    }

    private void setCounter(int tab, int count) {
        // Stores the count before drawing, so later redraws of the title use it too.
        counters[tab] = count;
        updateTabTitle(tab);
    }

    private void updateTabTitle(int tab) {
        // Null before setupWithViewPager creates the tabs; the count is then kept and shown later.
        TabLayout.Tab tabView = tabLayout.getTabAt(tab);
        if (tabView != null) {
            int[] titles = {R.string.navigation_inputs_new, R.string.navigation_outputs, R.string.navigation_troubles, R.string.navigation_events};
            // A count of 0 shows the bare title, while a count of 3 on the troubles tab shows its
            // title followed by " (3)".
            tabView.setText(getString(titles[tab]) + (counters[tab] > 0 ? " (" + counters[tab] + ")" : ""));
        }
    }

    public int getCurrentTabView() {
        // Returns -1 before setupViewPager sets the adapter, since there is no page yet.
        return pager.getAdapter() == null ? -1 : pager.getCurrentItem();
    }

    public void goToPage(int page) {
        pager.setCurrentItem(page);
    }

    public int getInputsTabIndex() {
        return INPUTS_TAB;
    }

    public int getOutputsTabIndex() {
        return OUTPUTS_TAB;
    }

    public int getTroublesTabIndex() {
        return TROUBLES_TAB;
    }

    public int getEventsTabIndex() {
        return EVENTS_TAB;
    }

    /**
     * The logo shows below the list of the current page when the list leaves room for it.
     */
    public void updateLogoVisibilityOnCurrentPage() {
        // With no adapter yet there is no fragment, and the logo is hidden.
        CentralFragment fragment = pager.getAdapter() == null ? null : fragments[pager.getCurrentItem()];
        int[] logoPos = new int[2];
        logoIV.getLocationInWindow(logoPos);
        // Compares window y values: with content ending at 800 and the logo top at 1200 the logo
        // shows, and with content ending at 1300 it is hidden. INVISIBLE keeps its space in the
        // layout.
        logoIV.setVisibility(fragment != null && fragment.getContentEndPosY() < logoPos[1] ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Not cancelable, and OK finishes the activity, so the user leaves the screen through OK.
     */
    public void showConnectionErrorDialog(int messageRes) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .show();
    }

    public void showAboutSystemDialog(String version, String moduleName, String centralName) {
        new AlertDialog.Builder(this)
                .setTitle(centralName)
                .setMessage(moduleName + "\n" + version)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showHelpDialog(int titleRes, int layoutRes) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setView(LayoutInflater.from(this).inflate(layoutRes, null))
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Passing true marks the intro as shown, so setupViewPager does not start it again.
     */
    public void cleanUpIntro(boolean finished) {
        if (tourGuide != null) {
            tourGuide.cleanUp();
            tourGuide = null;
        }
        if (finished) {
            prefs.centralConnectionIntroShown().put(true);
        }
    }

    public void startIntroForTabs() {
        startIntro(tabLayout, R.string.intro_central_tabs, Gravity.BOTTOM);
    }

    public void startIntroForHelp() {
        // The help item's view may not be found, in which case startIntro falls back to the
        // toolbar.
        startIntro(findViewById(R.id.action_help), R.string.intro_central_help, Gravity.BOTTOM);
    }

    public void startIntroForSideMenu() {
        startIntro(toolbar, R.string.intro_central_menu, Gravity.BOTTOM);
    }

    public void startIntroForInteractiveView() {
        startIntro(pager, R.string.intro_central_list, Gravity.TOP);
    }

    /**
     * Replaces tourGuide with the new guide. Overlay clicks go to the presenter's intro listener,
     * the same one setupViewPager uses to start the intro; a null target falls back to the
     * toolbar.
     */
    private void startIntro(View target, int textRes, int gravity) {
        tourGuide = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(textRes)).setGravity(gravity))
                .playOn(target != null ? target : toolbar);
    }
}
