/*
 * Wraps a list of OutputsState objects given to the constructor; the getter returns the same list
 * reference.
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.features.central.fragment.model.OutputsState;

public class OutputsStateMessage {

    /**
     * The constructor always replaces this empty default, so the field holds exactly the caller's
     * list, null included.
     */
    private List<OutputsState> outputsStates = new ArrayList<>();

    public OutputsStateMessage(List<OutputsState> outputsStates) {
        this.outputsStates = outputsStates;
    }

    public List<OutputsState> getOutputsStates() {
        return outputsStates;
    }
}
