/*
 * Holds the list of Input objects given to the constructor; the getter returns that same
 * reference, not a copy.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.features.central.model.Input;

/**
 * Kontener na liste inputs
 *
 */
public class InputsMessage {

    /**
     * The constructor always overwrites this default, so the empty list is never returned.
     */
    private List<Input> inputs = new ArrayList<>();

    public InputsMessage(List<Input> inputs) {
        this.inputs = inputs;
    }

    public List<Input> getInputs() {
        return inputs;
    }
}
