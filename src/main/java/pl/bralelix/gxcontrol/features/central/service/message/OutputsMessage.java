/*
 * Holds the list of Output objects given to the constructor; the getter returns the same list
 * reference.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.features.central.model.Output;

public class OutputsMessage {

    /**
     * The constructor always replaces this default list with its argument.
     */
    private List<Output> outputs = new ArrayList<>();

    public OutputsMessage(List<Output> outputs) {
        this.outputs = outputs;
    }

    public List<Output> getOutputs() {
        return outputs;
    }
}
