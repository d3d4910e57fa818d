/*
 * Pairs a list of OutputName objects with an int groupIndex, both supplied at construction and
 * returned by the getters.
 */
package pl.bralelix.gxcontrol.features.central.service.message.name;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.OutputName;

public class OutputNamesMessage {

    /**
     * The constructor always overwrites this empty default, so the field holds the caller's list
     * reference, which may be null.
     */
    private List<OutputName> outputComponents = new ArrayList<>();

    private final int groupIndex;

    public OutputNamesMessage(List<OutputName> outputComponents, int groupIndex) {
        this.outputComponents = outputComponents;
        this.groupIndex = groupIndex;
    }

    public List<OutputName> getOutputComponents() {
        return outputComponents;
    }

    public int getGroupIndex() {
        return groupIndex;
    }
}
