/*
 * Holds one output's display state; updateFromName loads its name, existence and type, and
 * updateFromState loads its active flag.
 */
package pl.bralelix.gxcontrol.features.central.model;

import pl.bralelix.gxcontrol.database.domain.OutputName;
import pl.bralelix.gxcontrol.features.central.fragment.model.OutputsState;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;

public class Output extends CentralComponent<OutputsState>  {

    public boolean active;
    public int type;
    public boolean controllable;

    @Override public void updateFromState(OutputsState state) {
        this.active = state.getActive();

        // Uses the type stored by the last updateFromName, so an output whose names were never
        // loaded keeps type 0 and is not controllable.
        controllable = this.type != 0;
    }

    public void updateFromName(OutputName outputName) {
        this.selected = false;
        this.name = outputName.getName();
        this.exists = outputName.getExists();
        this.type = outputName.getType();

        this.controllable = outputName.getType() != 0;
    }

    public Output(int number) {
        super(number);
    }

}
