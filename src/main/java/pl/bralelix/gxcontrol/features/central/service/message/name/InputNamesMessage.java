/*
 * Pairs a list of InputName objects with an int groupIndex, both given to the constructor and
 * returned unchanged.
 */
package pl.bralelix.gxcontrol.features.central.service.message.name;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.InputName;

public class InputNamesMessage {

    /**
     * The constructor replaces this empty default; unlike groupIndex the field is not final,
     * though no method here reassigns it afterwards.
     */
    private List<InputName> inputComponents = new ArrayList<>();

    private final int groupIndex;

    public InputNamesMessage(List<InputName> inputComponents, int groupIndex) {
        this.inputComponents = inputComponents;
        this.groupIndex = groupIndex;
    }

    public List<InputName> getInputComponents() {
        return inputComponents;
    }

    public int getGroupIndex() {
        return groupIndex;
    }
}
