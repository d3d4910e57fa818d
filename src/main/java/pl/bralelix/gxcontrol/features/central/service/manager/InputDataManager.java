/*
 * Keeps one Input per input the controller reports, updates them from name and state messages, and
 * sends the whole list to the presenter as an InputsMessage. Control requests become lock or
 * unlock commands written to the central. After each command, statesReceived is cleared until the
 * next states message sets it again.
 */
package pl.bralelix.gxcontrol.features.central.service.manager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.database.domain.InputName;
import pl.bralelix.gxcontrol.features.central.communication.builder.InputControlCommandBuilder;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.model.Input;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.gxcontrol.features.central.service.message.InputsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.InputControlMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.InputsStateMessage;

public class InputDataManager extends DataManager {

    private final List<Input> inputs = new ArrayList<>();
    private final CentralCommunicationService service;
    private final Controller controller;

    public InputDataManager(CentralCommunicationService service) {
        this.service = service;
        this.controller = service.getCommandController().getController();

        // The list is filled before registering on the bus, so positions 0 to inputsNumber - 1
        // exist when the first message arrives.
        for (int i = 0; i < controller.getInputsNumber(); i++) {
            inputs.add(new Input(i));
        }

        registerEventBus();
    }

    @Subscribe
    public void onInputControlMessage(InputControlMessage message) {
        InputControlCommandBuilder builder = new InputControlCommandBuilder(service.getCentral().getUser(), service.getCommandController());

        // Only PERMANENTLY and UNLOCK add inputs to the builder; the command is built and written
        // whatever the mode.
        switch (message.getArmMode()) {
            case PERMANENTLY:
                builder.lockPermInputs(message.getBitInputList());
                break;
            case UNLOCK:
                builder.unlockInputs(message.getBitInputList());
                break;
        }

        service.writeToCentral(builder.build());
        statesReceived = false;
    }

    @Subscribe
    public void onInputNamesMessage(InputNamesMessage message) {
        for (InputName inputName : message.getInputComponents()) {
            // An input's number is used as its list position, so it must be below the controller's
            // input count.
            inputs.get(inputName.getNumber()).updateFromName(inputName);
        }

        // Names arrive in groups. The list goes out after the last group (for example, groupIndex
        // 3 with a block length of 4) or when one message carries a name for every input.
        if (message.getGroupIndex() + 1 == controller.getInputNameReadBlockLength() || message.getInputComponents().size() == controller.getInputsNumber()) {
            namesReceived = true;
            sendDataToPresenter(new InputsMessage(inputs));
        }
    }

    @Subscribe
    public void onInputStatesMessage(InputsStateMessage message) {
        // The states list is read by position and must hold at least as many entries as the
        // controller has inputs.
        for (int i = 0; i < service.getCommandController().getController().getInputsNumber(); i++) {
            inputs.get(i).updateFromState(message.getInputsState().get(i));
        }
        statesReceived = true;
        sendDataToPresenter(new InputsMessage(inputs));
    }
}
