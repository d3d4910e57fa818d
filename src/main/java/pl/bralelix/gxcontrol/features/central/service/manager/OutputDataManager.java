/*
 * Holds one Output model per controller output, merges names and states into them as the central
 * reports them, and turns arm or disarm requests into output control commands. Each completed name
 * update or state update sends the whole list to the presenter through the inherited
 * sendDataToPresenter, and the inherited namesReceived and statesReceived flags record what has
 * arrived.
 */
package pl.bralelix.gxcontrol.features.central.service.manager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.database.domain.OutputName;
import pl.bralelix.gxcontrol.features.central.communication.builder.OutputControlCommandBuilder;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.model.Output;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.gxcontrol.features.central.service.message.OutputsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.OutputControlMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.OutputsStateMessage;

public class OutputDataManager extends DataManager {

    private final CentralCommunicationService service;
    private final Controller controller;
    /**
     * Entry i is created with number i, so name and state updates find outputs by list position.
     */
    private final List<Output> outputs = new ArrayList<>();

    public OutputDataManager(CentralCommunicationService service) {
        this.service = service;
        this.controller = service.getCommandController().getController();

        for (int i = 0; i < controller.getOutputNumber(); i++) {
            outputs.add(new Output(i));
        }

        registerEventBus();
    }

    @Subscribe
    public void onOutputControlMessage(OutputControlMessage msg) {
        OutputControlCommandBuilder outputsCommandBuilder = new OutputControlCommandBuilder(service.getCentral().getUser(), service.getCommandController());
        switch (msg.getArmMode()) {
            case ARM:
                outputsCommandBuilder.armOutputs(msg.getBitOutputList());
                break;
            case DISARM:
                outputsCommandBuilder.disarmOutputs(msg.getBitOutputList());
                break;
        }
        service.writeToCentral(outputsCommandBuilder.build());
        // After a control command the states count as stale until the next state message sets the
        // flag again.
        statesReceived = false;
    }

    @Subscribe
    public void onOutputNamesMessage(OutputNamesMessage msg) {
        for (OutputName outputName : msg.getOutputComponents()) {
            // The name's number is used as the list index, so it must be below the controller's
            // output number.
            outputs.get(outputName.getNumber()).updateFromName(outputName);
        }
        // Names count as complete on the last group (e.g. group index 3 when the block length is
        // 4) or when one message carries names for every output, as the cached copy posted by the
        // name cache does.
        if (msg.getGroupIndex() + 1 == controller.getOutputNameReadBlockLength()
                || msg.getOutputComponents().size() == controller.getOutputNumber()) {
            namesReceived = true;
            sendDataToPresenter(new OutputsMessage(outputs));
        }
    }

    @Subscribe
    public void onOutputStateMessage(OutputsStateMessage msg) {
        // The state list is read by the same indices, so it must hold at least one entry per
        // output.
        for (int i = 0; i < service.getCommandController().getController().getOutputNumber(); i++) {
            outputs.get(i).updateFromState(msg.getOutputsStates().get(i));
        }
        statesReceived = true;
        sendDataToPresenter(new OutputsMessage(outputs));
    }
}
