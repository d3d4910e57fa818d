/*
 * Holds one output's reported on/off state, which Output.updateFromState copies into its active
 * flag.
 */
package pl.bralelix.gxcontrol.features.central.fragment.model;

public class OutputsState {

    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

}
