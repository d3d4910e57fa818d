/*
 * Presenter holding the trouble list and fetching state for TroublesFragment, fed by EventBus
 * messages. On creation it registers once and replays the sticky TroubleMessage and
 * FetchTroublesMessage, so state posted before it existed is picked up. Each update goes through
 * displayVisibleComponents, which withholds a list with missing names and keeps the spinner on.
 * clearTroubles posts a ClearTroublesMessage, and memory troubles decide whether the clear action
 * is offered.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import nucleus.presenter.Presenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.features.central.model.Trouble;
import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.gxcontrol.features.central.service.message.UserMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.ClearTroublesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.FetchTroublesMessage;

public class TroublesFragmentPresenter extends Presenter<TroublesFragment> {

    /**
     * True while a fetch or clear is in progress; only a later FetchTroublesMessage resets it.
     */
    private boolean isFetchingTroubles;
    /**
     * Replaced wholesale by each TroubleMessage and may become null, which the helpers check for.
     */
    private List<Trouble> troubles = new ArrayList<>();
    private User user;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // EventBus rejects a second registration of the same subscriber, and the sticky replay
        // should happen only on the first one.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

            TroubleMessage troubleMessage = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
            if (troubleMessage != null) {
                onTroubleMessage(troubleMessage);
            }

            FetchTroublesMessage fetchTroublesMessage = EventBus.getDefault().getStickyEvent(FetchTroublesMessage.class);
            if (fetchTroublesMessage != null) {
                onTroubleFetchMessage(fetchTroublesMessage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onTakeView(TroublesFragment troublesFragment) {
        super.onTakeView(troublesFragment);

        // Pushes the current state into a newly attached view, e.g. after the fragment's view is
        // recreated.
        displayVisibleComponents();
    }

    @Subscribe
    public void onTroubleFetchMessage(FetchTroublesMessage message) {
        isFetchingTroubles = message.isFetching();
        // Messages can arrive while no view is attached; the flag is still kept for the next
        // attach.
        if (getView() != null) {
            getView().setRefreshing(isFetchingTroubles);
        }
    }

    @Subscribe
    public void onTroubleMessage(TroubleMessage message) {
        // The message list replaces the current one.
        troubles = message.getTroubles();
        displayVisibleComponents();
    }

    private void displayVisibleComponents() {
        if (getView() != null) {
            // If any name is missing the old list stays on screen with the spinner on; three
            // troubles, one named "", means refreshAdapter is skipped and setRefreshing(true) is
            // sent.
            if (troublesContainsEmptyNames()) {
                // if names aren't loaded fetching is in progress
                isFetchingTroubles = true;
            } else {
                getView().refreshAdapter(troubles);
            }

            getView().setRefreshing(isFetchingTroubles);
            // The clear action depends on the new list and the spinner state.
            getView().updateClearTroublesVisibility();
        }
    }

    /**
     * Clear troubles
     */
    void clearTroubles() {
        // display progress while clearing
        isFetchingTroubles = true;

        EventBus.getDefault().post(new ClearTroublesMessage());

        // Shows the spinner at once, before any reply arrives.
        getView().setRefreshing(isFetchingTroubles);
    }

    /**
     * @return true if clear trouble item can be visible
     */
    boolean isClearTroubleVisible() {
        return memoryTroubleExist();
    }

    public User getUser() {
        if (user == null) {
            // Loaded lazily from the sticky UserMessage; stays null and is retried on the next
            // call if none was posted yet.
            UserMessage userMessage = EventBus.getDefault().getStickyEvent(UserMessage.class);
            if (userMessage != null) {
                user = userMessage.getUser();
            }
        }

        return user;
    }

    private boolean memoryTroubleExist() {
        if (troubles == null) {
            return false;
        }

        boolean memoryTroubleExist = false;
        for (Trouble trouble : troubles) {
            // Counts only entries with memory set and no active trouble: memory=1, trouble=0
            // qualifies, while memory=1, trouble=1 does not.
            if (trouble.getMemory() != 0 && trouble.getTrouble() == 0) {
                memoryTroubleExist = true;
                break;
            }
        }

        return memoryTroubleExist;
    }

    private boolean troublesContainsEmptyNames() {
        if (troubles == null) {
            return false;
        }

        for (Trouble trouble : troubles) {
            // Null and empty names both count as not yet loaded.
            if (trouble.getName() == null || trouble.getName().isEmpty()) {
                return true;
            }
        }

        return false;
    }
}
