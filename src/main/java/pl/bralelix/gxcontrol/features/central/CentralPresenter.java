/*
 * Presenter for the control-panel screen. It listens on the default EventBus for messages from the
 * central communication service and turns them into view updates, database writes and commands.
 * Initial setup needs four things: user privileges, the user's name, a signal that names and
 * configuration are loaded, and a non-null user. Whichever handler completes the set prepares the
 * views once, then trouble fetching starts. loadCentralFromDb must run before these handlers do,
 * because most of them dereference the central without a null check.
 */
package pl.bralelix.gxcontrol.features.central;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.TroubleState;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.SecuredPresenter;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.builder.TroubleReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.fragment.EventsFragment;
import pl.bralelix.gxcontrol.features.central.fragment.InputsFragment;
import pl.bralelix.gxcontrol.features.central.fragment.OutputsFragment;
import pl.bralelix.gxcontrol.features.central.fragment.TroublesFragment;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.gxcontrol.features.central.model.Input;
import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.gxcontrol.features.central.service.message.InputsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.gxcontrol.features.central.service.message.UserMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.InitialStatesFetched;
import pl.bralelix.gxcontrol.features.central.service.message.action.NamesFetchedMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.ResetNewEventCount;
import pl.bralelix.gxcontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.LanguageStateMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.NewEventCountMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.gxcontrol.features.main.MainActivity_;

/**
 * Control panel presenter handling all logic for first a few connection states in CentralActivity.
 */
public class CentralPresenter extends SecuredPresenter<CentralActivity> {

    /**
     * Obtained lazily in loadCentralFromDb from the view's context and reused after that.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Loaded by loadCentralFromDb; the version, language, dialog and drawer code all read it
     * directly.
     */
    private Central central;
    private User user;
    /**
     * Null means the name has not been resolved yet; an empty string means it was resolved but no
     * matching entry existed, which still counts as fetched.
     */
    private String userName;
    private boolean userPrivilegesFetched;
    private boolean namesAndConfigurationFetched;
    /**
     * Guards the one-time view setup in initialDataFetched, so repeated readiness checks only
     * refetch troubles.
     */
    private boolean viewsPrepared;
    /**
     * Index of the next intro stage shown on click; it only ever grows.
     */
    private int introStep = 0;
    /**
     * Set by a fetching FetchTroublesMessage and cleared by the next startFetchingTroubles, so
     * each such message produces at most one trouble-list read command.
     */
    private boolean troubleCrcChanged;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    protected void onTakeView(CentralActivity centralActivity) {
        super.onTakeView(centralActivity);
        // EventBus throws if a subscriber registers twice, and this method can run again when the
        // view is re-attached.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A sticky lost-connection error may have been posted while no view was attached; in that
        // case the activity closes at once instead of showing the screen.
        ErrorMessage event = EventBus.getDefault().getStickyEvent(ErrorMessage.class);
        if(event != null) {
            if(event.getType() == ErrorMessage.ErrorType.LOST_CONNECTION) {
                getView().finish();
            }
        }
    }

    @Override
    public void dropView() {
        // Paired with the registration in onTakeView, so a detached presenter stops receiving
        // messages and can register again on the next attach.
        EventBus.getDefault().unregister(this);
        super.dropView();
    }

    View.OnClickListener onIntroClickListener() {
        // Successive clicks show the tabs, help, side-menu and interactive-view hints in turn;
        // each clears the previous hint with false first. From the fifth click on,
        // cleanUpIntro(true) runs.
        return view -> {
            switch (introStep) {
                case 0:
                    getView().cleanUpIntro(false);
                    getView().startIntroForTabs();
                    break;
                case 1:
                    getView().cleanUpIntro(false);
                    getView().startIntroForHelp();
                    break;
                case 2:
                    getView().cleanUpIntro(false);
                    getView().startIntroForSideMenu();
                    break;
                case 3:
                    getView().cleanUpIntro(false);
                    getView().startIntroForInteractiveView();
                    break;
                default:
                    getView().cleanUpIntro(true);
                    break;
            }
            // Incremented after the switch, so the first click, with introStep at 0, shows the tab
            // hint.
            introStep++;
        };
    }

    private void initialDataFetched() throws SQLException {
        // The toolbar and navigation data are set before the pager is built and the inactivity
        // timer starts. InitialStatesFetched is posted only after the views exist.
        if (!viewsPrepared) {
            setupToolbarData();
            setupNavigationData();
            getView().hideDownloadingDataDialog();
            getView().setupViewPager();
            getView().setDrawerButton();
            getView().startInactivityTimeout();
            viewsPrepared = true;
            EventBus.getDefault().post(new InitialStatesFetched());
        }
        // Runs on every call, including later ones after the views are prepared.
        startFetchingTroubles();
    }

    private void startFetchingTroubles() throws SQLException {
        // The stored states are queried even when a fresh read is about to be sent; they are
        // posted only when no read is pending and the result is non-null.
        List<TroubleState> troubleStates = databaseHelper.getTroubleSatesDao().getTroubleStatesAllForCentral(central);
        if (troubleCrcChanged) {
            troubleCrcChanged = false;
            // The read command is built for the central's stored user and written through the
            // view's communication service.
            CentralCommand command = new TroubleReadCommandBuilder().readTroubleList(central.getUser()).build();
            getView().centralCommunicationService.writeToCentral(command);
        } else if (troubleStates != null) {
            EventBus.getDefault().post(new TroubleStateMessage(troubleStates));
        }
    }

    private boolean isInitialDataFetched() {
        // userName becomes non-null only after a names message is handled while user is set, so it
        // depends on both onUserNamesMessage and onUserMessage.
        return userPrivilegesFetched && namesAndConfigurationFetched && user != null && userName != null;
    }

    @Subscribe
    public void onUserNamesMessage(UserNamesMessage userNamesMessage) throws SQLException {
        // If the user is not known yet the names are skipped; onUserMessage later replays the
        // sticky names event to fill the name.
        if (user != null) {
            userName = "";
            try {
                // User name numbers are one-based: number 3 takes the component at index 2. A
                // number beyond the list size leaves userName as the empty string.
                userName = userNamesMessage.getUserComponents().get(user.getUserNameNumber() - 1).getName();
            } catch (IndexOutOfBoundsException e) {
                // Using empty name when user name was not found
            }
        }
        if (isInitialDataFetched()) {
            initialDataFetched();
        }
    }

    @Subscribe
    public void onErrorMessage(ErrorMessage errorMessage) {
        // Error types other than these two are ignored here.
        switch (errorMessage.getType()) {
            case INCORRECT_PASSWORD: {
                showUserNotFoundDialog();
                break;
            }
            case LOST_CONNECTION: {
                showLostConnectionDialog();
                break;
            }
        }
    }

    @Subscribe
    public void onUserMessage(UserMessage userMessage) throws SQLException {
        // Name numbers 0 and 255 are treated as no user: the connection is stopped and an error
        // dialog is shown instead of storing the user.
        if (userMessage.getUser().getUserNameNumber() == 0 || userMessage.getUser().getUserNameNumber() == 255) {
            showUserNotFoundDialog();
        } else {
            user = userMessage.getUser();
            userPrivilegesFetched = true;
            if (userName == null) {
                // The names message may have arrived before the user was known and been skipped
                // then, so the sticky copy is handled again now that the user is set.
                UserNamesMessage stickyEvent = EventBus.getDefault().getStickyEvent(UserNamesMessage.class);
                if (stickyEvent != null) {
                    onUserNamesMessage(stickyEvent);
                }
            }
            if (isInitialDataFetched()) {
                initialDataFetched();
            }
        }
    }

    @Subscribe
    public void onNamesFetchedMessage(NamesFetchedMessage namesFetchedMessage) throws SQLException {
        // One of the four readiness conditions; the check below completes setup if this was the
        // last one missing.
        namesAndConfigurationFetched = true;
        if (isInitialDataFetched()) {
            initialDataFetched();
        }
    }

    @Subscribe
    public void onFetchTroubleMessage(FetchTroublesMessage fetchTroublesMessage) throws SQLException {
        // Only a message with fetching set forces a fresh read from the central; otherwise nothing
        // happens.
        if (fetchTroublesMessage.isFetching()) {
            troubleCrcChanged = true;
            startFetchingTroubles();
        }
    }

    @Subscribe
    public void onCentralVersionMessage(Version version) throws SQLException {
        // With no stored version, or one without a database id, a version row is created only if
        // the DAO finds none for this central. No caches are cleared in this branch.
        if (central.getVersion() == null || central.getVersion().getId() == null) {
            if (databaseHelper.getVersionDao().getVersion(central) == null) {
                databaseHelper.getVersionDao().createVersion(version, central);
            }
        } else if (hasCentralVersionChanged(central.getVersion(), version) || hasCentralCompilationDateChanged(central.getVersion(), version)) {
            Debug.i("Central Version has changed - clearing trouble names and events texts cache.");
            databaseHelper.getVersionDao().updateVersion(version, central);
            getView().centralCommunicationService.clearTroubleNames();
            getView().centralCommunicationService.clearEventTexts();
            getView().centralCommunicationService.updateCentral(central);
        }
        // In every branch the new version is attached to the central and persisted.
        central.setVersion(version);
        databaseHelper.getCentralsDao().updateCentralVersion(central, version);
    }

    @Subscribe
    public void onCentralLanguageMessage(LanguageStateMessage languageStateMessage) throws SQLException {
        // A central with no stored language counts as changed, so the first language message
        // always persists and clears the text caches.
        if (central.getLanguage() == null || !languageStateMessage.getLanguage().equals(central.getLanguage())) {
            Debug.i("Central Language has changed - clearing trouble names and events texts cache.");
            central.setLanguage(languageStateMessage.getLanguage());
            databaseHelper.getCentralsDao().update(central);
            getView().centralCommunicationService.clearTroubleNames();
            getView().centralCommunicationService.clearEventTexts();
            getView().centralCommunicationService.updateCentral(central);
        }
    }

    @Subscribe
    public void onInputMessage(InputsMessage inputsMessage) {
        int counter = 0;
        // Only inputs that exist, are violated and are not permanently locked count. Three
        // violated inputs, one permanently locked, give a counter of 2.
        for (Input input : inputsMessage.getInputs()) {
            counter += (input.violated && !input.lockedPermanently && input.exists) ? 1 : 0;
        }
        if (getView() != null) {
            getView().setInputAlarmCounter(counter);
        }
    }

    @Subscribe
    public void onTroubleMessage(TroubleMessage troubleMessage) {
        // A null trouble list shows as zero.
        int counter = troubleMessage.getTroubles() != null ? troubleMessage.getTroubles().size() : 0;
        if (getView() != null) {
            getView().setTroubleCounter(counter);
        }
    }

    @Subscribe
    public void onEventCountMessage(NewEventCountMessage newEventCountMessage) {
        if (getView() != null) {
            // While the events tab is visible, new events are marked as seen at once rather than
            // shown as a count.
            if (getView().getCurrentTabView() == getView().getEventsTabIndex()) {
                resetEventCount();
            } else {
                getView().setEventCounter(newEventCountMessage.getCount());
            }
        }
    }

    void resetEventCount() {
        // The reset is broadcast, the stored notification list is cleared, and the badge is set to
        // zero.
        EventBus.getDefault().post(new ResetNewEventCount());
        resetNotificationList();
        if (getView() != null) {
            getView().setEventCounter(0);
        }
    }

    private boolean hasCentralVersionChanged(Version version, Version newVersion) {
        return !Objects.equals(version.getMajor(), newVersion.getMajor()) || !Objects.equals(version.getMinor(), newVersion.getMinor());
    }

    private boolean hasCentralCompilationDateChanged(Version version, Version newVersion) {
        // A version without a compilation date differs from one with a date, and equals another
        // without one.
        return !Objects.equals(version.getCompilation(), newVersion.getCompilation());
    }

    private void showUserNotFoundDialog() {
        if (getView() != null) {
            getView().centralCommunicationService.stopConnection();
            getView().hideDownloadingDataDialog();
            // ETHM-A centrals report an unknown user; other central types report an unknown phone.
            getView().showConnectionErrorDialog(central.isEthmA() ? R.string.error_user_not_found : R.string.error_phone_not_found);
        }
    }

    private void showLostConnectionDialog() {
        if (getView() != null) {
            getView().centralCommunicationService.stopConnection();
            // The inactivity timer is stopped as well, since the session has ended.
            getView().stopInactivityTimeout();
            getView().hideDownloadingDataDialog();
            getView().showConnectionErrorDialog(R.string.connection_lost);
        }
    }

    void logout() {
        // Any failure while leaving is logged and swallowed, so the current screen stays open.
        try {

            resetNotificationList();
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing main activity and closes the activities
            // above it; this activity then finishes itself.
            MainActivity_.intent(getView())
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .initialNavigationRequired(false)
                    .start();
            getView().finish();
        } catch (Exception e) {
            Debug.e("Failed logout from view");
        }
    }

    private void resetNotificationList() {
        try {
            // SQL failures are only logged, so logout and event-count resets continue regardless.
            databaseHelper.getNotifsDao().resetNotificationListForCentral(central);
        } catch (SQLException e) {
            Debug.e("Failed to reset notification list", e);
        }
    }

    private void prepareAboutSystemAppPopup() {
        // The minor number is padded to two digits: major 2 and minor 5 give "v2.05". A version
        // must already be set on the central.
        String version = "v" + central.getVersion().getMajor() + "." + String.format(Locale.ENGLISH, "%02d", central.getVersion().getMinor());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date compilationDate = central.getVersion().getCompilation();
        // A missing compilation date leaves that part blank, so the header becomes the version
        // followed by a space.
        String compilation = compilationDate != null ? dateFormat.format(compilationDate) : "";
        String centralName = "";
        Version.ModuleType moduleType = Version.ModuleType.fromInt(central.getVersion().getCentralType());
        // Only the listed module types get a display name; an unknown type code, for which fromInt
        // returns null, leaves the name empty.
        if (moduleType != null) switch (moduleType) {
            case GPRS_A:
            case GPRS_A_LTE:
            case ETHM_A:
            case GSM_X:
            case GSM_X_LTE:
                centralName = moduleType.getName();
                break;
        }
        getView().showAboutSystemDialog(version + " " + compilation, centralName, central.getName());
    }

    void onDrawerNavigation(int menuItemId) {
        // Menu ids that match none of these branches are ignored.
        if (menuItemId == R.id.central_inputs) {
            getView().goToPage(getView().getInputsTabIndex());
        } else if (menuItemId == R.id.central_outputs) {
            getView().goToPage(getView().getOutputsTabIndex());
        } else if (menuItemId == R.id.central_troubles) {
            getView().goToPage(getView().getTroublesTabIndex());
        } else if (menuItemId == R.id.central_events) {
            getView().goToPage(getView().getEventsTabIndex());
        } else if (menuItemId == R.id.central_about) {
            prepareAboutSystemAppPopup();
        } else if (menuItemId == R.id.central_logout) {
            logout();
        } else if(menuItemId == R.id.central_exit) {
            closeApplication();
        }
    }

    void prepareHelpPopup(CentralFragment currentFragment) {
        // A fragment of any other type leaves both ids at 0, and they are still passed to
        // showHelpDialog.
        int title = 0, layout = 0;
        if (currentFragment instanceof InputsFragment) {
            title = R.string.navigation_inputs_new;
            layout = R.layout.d_central_help_inputs;
        } else if (currentFragment instanceof OutputsFragment) {
            title = R.string.navigation_outputs;
            layout = R.layout.d_central_help_outputs;
        } else if (currentFragment instanceof TroublesFragment) {
            title = R.string.navigation_troubles;
            layout = R.layout.d_central_help_troubles;
        } else if (currentFragment instanceof EventsFragment) {
            title = R.string.navigation_events;
            layout = R.layout.d_central_help_events;
        }
        getView().showHelpDialog(title, layout);
    }

    public Central getCentral() {
        return central;
    }

    private void closeApplication() {
        // With NEW_TASK and CLEAR_TOP, the main activity is reached from a fresh or existing task
        // and told to exit through exitApp(true). This activity is not finished here.
        MainActivity_.intent(getView())
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK)
                .initialNavigationRequired(false)
                .exitApp(true)
                .start();
    }

    void loadCentralFromDb(long centralId) {
        // The helper is fetched only on the first call, using the view as context.
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(getView());
        }
        try {
            // If the query throws, the error is logged and central keeps its previous value, which
            // is null on a first load.
            central = databaseHelper.getCentralsDao().queryForId(centralId);
        } catch (Exception e){
            Debug.e(e, "Loading central data from DB exception.");
        }
    }

    private void setupToolbarData() {
        if (getView() != null) {
            // The drawer header shows the central name and the resolved user name, which may be
            // empty.
            getView().setUpDrawer(central.getName(), userName);
        }
    }

    private void setupNavigationData() {
        if (getView() != null) {
            getView().setupNavigation(central.getName());
        }
    }

    public User getUser() {
        return user;
    }
}
