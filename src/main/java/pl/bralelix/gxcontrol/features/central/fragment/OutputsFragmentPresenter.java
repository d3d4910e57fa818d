/*
 * Holds the outputs from the latest OutputsMessage, shows the ones marked as existing, and answers
 * the fragment's arm and disarm checks. An arm or disarm action posts an OutputControlMessage with
 * the selected bits, then deselects and disables the rows and starts the spinner. Unlike the
 * inputs presenter it keeps no refreshing flag: the next message stops the spinner directly and
 * invalidates the options menu.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralComponentPresenter;
import pl.bralelix.gxcontrol.features.central.model.Output;
import pl.bralelix.gxcontrol.features.central.service.message.OutputsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.OutputControlMessage;

public class OutputsFragmentPresenter extends CentralComponentPresenter<OutputsFragment> {

    /**
     * Replaced wholesale by each message; the full list, including outputs whose exists flag is
     * false, is passed to createSelectedBits.
     */
    private List<Output> outputs = new ArrayList<>();

    /**
     * Copy-on-write, so readers iterating it are not disturbed when prepareVisibleOutputs clears
     * and refills it.
     */
    private final List<Output> visibleOutputs = new CopyOnWriteArrayList<>();

    @Override
    public List<Output> getVisibleComponents() {
        return visibleOutputs;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Guards against a second registration; the sticky OutputsMessage is read by hand because
        // the subscriber is not sticky.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            OutputsMessage message = EventBus.getDefault().getStickyEvent(OutputsMessage.class);
            if (message != null) {
                onOutputMessage(message);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the bus would keep delivering messages to a destroyed presenter.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onOutputMessage(OutputsMessage message) {
        this.outputs = message.getOutputs();
        displayVisibleComponents();
        // Spinner and menu are only touched while a view is attached; a recreated view does not
        // see a spinner started earlier.
        if (getView() != null) {
            getView().setRefreshing(false);
            getView().getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void displayVisibleComponents() {
        // Rebuilt even with no view, so getVisibleComponents stays current.
        prepareVisibleOutputs();
        if (getView() != null) {
            refreshAdapter(visibleOutputs);
            getView().activity.updateActionMode();
        }
    }

    boolean onItemClick(Output data) {
        // Rows disabled by disableAll reject clicks until a new message brings fresh outputs.
        return data.controllable;
    }

    void onOutputActionClicked(OutputMode mode) {
        byte[] selectedOutputsBits = createSelectedBits(outputs);
        EventBus.getDefault().post(new OutputControlMessage(selectedOutputsBits, mode));
        // Cleared after the bits are built; otherwise the message would carry no selection.
        deselectAll();
        disableAll();
        if (getView() != null) {
            getView().setRefreshing(true);
        }
    }

    private void prepareVisibleOutputs() {
        visibleOutputs.clear();
        for (Output output : outputs) {
            if (output.exists) {
                visibleOutputs.add(output);
            }
        }
    }

    private void disableAll() {
        for (Output output : visibleOutputs) {
            output.controllable = false;
        }
        refreshAdapter(visibleOutputs);
    }

    public enum OutputMode {
        ARM, DISARM
    }

    /**
     * True when any selected visible output is inactive, for example one active and one inactive
     * selected gives true; an empty selection gives false.
     */
    boolean isArmEnabled() {
        for (Output output : visibleOutputs) {
            if (output.selected && !output.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any selected visible output is active.
     */
    boolean isDisarmEnabled() {
        for (Output output : visibleOutputs) {
            if (output.selected && output.active) {
                return true;
            }
        }
        return false;
    }

}
