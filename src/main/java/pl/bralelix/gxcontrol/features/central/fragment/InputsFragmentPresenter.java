/*
 * Keeps the inputs from the latest InputsMessage, filters them to those whose exists flag is set,
 * and pushes that list to the view's adapter and action mode. The fragment asks it which lock and
 * unlock actions to offer, based on the selected and lockedPermanently flags of the visible
 * inputs. A chosen action posts an InputControlMessage with the selected bits, then clears the
 * selection, disables the rows and shows the spinner until the next InputsMessage arrives.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralComponentPresenter;
import pl.bralelix.gxcontrol.features.central.model.Input;
import pl.bralelix.gxcontrol.features.central.service.message.InputsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.InputControlMessage;

public class InputsFragmentPresenter extends CentralComponentPresenter<InputsFragment> {

    /**
     * Replaced on each message, and includes entries whose exists flag is false; the whole list,
     * not the filtered one, goes to createSelectedBits.
     */
    private List<Input> inputs = new ArrayList<>();

    /**
     * Copy-on-write, so iterators held by the adapter or the action-mode checks do not throw while
     * prepareVisibleInputs clears and refills it.
     */
    private final List<Input> visibleInputs = new CopyOnWriteArrayList<>();
    /**
     * True from sending a command until the next InputsMessage; reapplied in
     * displayVisibleComponents so a recreated view shows the spinner again.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The guard avoids a second registration, which EventBus rejects. The subscriber is not
        // marked sticky, so the last InputsMessage is fetched by hand to fill the list at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            InputsMessage message = EventBus.getDefault().getStickyEvent(InputsMessage.class);
            if (message != null) {
                onInputsMessage(message);
            }
        }
    }

    @Override
    public List<Input> getVisibleComponents() {
        return visibleInputs;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onInputsMessage(InputsMessage message) {
        this.inputs = message.getInputs();
        displayVisibleComponents();
        // displayVisibleComponents still applies the old flag, so it must be cleared afterwards
        // and the spinner switched off explicitly.
        isRefreshing = false;
        setRefreshing(false);
    }

    @Override
    public void displayVisibleComponents() {

        // Rebuilt even without a view, so getVisibleComponents stays current; the view is touched
        // only when attached.
        prepareVisibleInputs();
        if (getView() != null) {
            refreshAdapter(visibleInputs);
            setRefreshing(isRefreshing);
            getView().activity.updateActionMode();
        }
    }

    void onInputActionClicked(InputMode mode) {
        byte[] selectedInputsBits = createSelectedBits(inputs);
        EventBus.getDefault().post(new InputControlMessage(selectedInputsBits, mode));
        refreshingInputs();
    }

    private void prepareVisibleInputs() {
        visibleInputs.clear();
        for (Input input : inputs) {
            if (input.exists) {
                visibleInputs.add(input);
            }
        }
    }

    /**
     * True when any selected visible input is not yet permanently locked; for example, a selection
     * holding one locked and one unlocked input gives true, and an empty selection gives false.
     */
    boolean isLockPermanentlyEnabled() {
        for (Input input : visibleInputs) {
            if (input.selected && !input.lockedPermanently) {
                return true;
            }
        }
        return false;
    }

    private void disableAll() {
        for (Input input : visibleInputs) {
            // The next InputsMessage supplies new objects, which ends this disabled state.
            input.controllable = false;
        }
        refreshAdapter(visibleInputs);
    }

    public enum InputMode {
        PERMANENTLY, UNLOCK
    }

    boolean isLockTemporaryEnabled() {
        for (Input input : visibleInputs) {
            if (input.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if at least one selected visible input is already permanently locked.
     */
    boolean isUnlockEnabled() {
        for (Input input : visibleInputs) {
            if (input.selected && input.lockedPermanently) {
                return true;
            }
        }
        return false;
    }

    private void refreshingInputs() {
        // Selection is cleared before the rows are disabled, and both happen before the spinner is
        // turned on.
        deselectAll();
        disableAll();
        isRefreshing = true;
        setRefreshing(true);
    }
}
