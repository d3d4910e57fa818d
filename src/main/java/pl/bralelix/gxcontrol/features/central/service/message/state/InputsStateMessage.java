/*
 * Holds a list of InputsState objects supplied at construction; the getter returns the stored
 * reference, not a copy.
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.features.central.fragment.model.InputsState;

public class InputsStateMessage {

    /**
     * The constructor always overwrites this empty list, so the field holds exactly what the
     * caller passed.
     */
    private List<InputsState> inputsState = new ArrayList<>();

    public InputsStateMessage(List<InputsState> inputsState) {
        this.inputsState = inputsState;
    }

    public List<InputsState> getInputsState() {
        return inputsState;
    }
}
