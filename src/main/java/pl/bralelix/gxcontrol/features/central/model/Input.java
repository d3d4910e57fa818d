/*
 * Holds one input's display state, filled from two sources: updateFromName copies the configured
 * name, existence, type and coefficient unit, and updateFromState copies the violation flag, the
 * permanent lock and the coefficient value.
 */
package pl.bralelix.gxcontrol.features.central.model;

import java.text.NumberFormat;

import pl.bralelix.gxcontrol.database.domain.InputName;
import pl.bralelix.gxcontrol.features.central.fragment.model.InputsState;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;

public class Input extends CentralComponent<InputsState> {

    private int type;
    private String coefficientUnit;
    public boolean violated;
    public boolean lockedPermanently;
    public boolean controllable;
    private double coefficientValue;

    @Override
    public void updateFromState(InputsState state) {
        this.lockedPermanently = state.getLockedPermanently();
        this.violated = state.getViolated();
        this.coefficientValue = state.getCoefficientValue();

        // Every state update marks the input controllable, whatever its type.
        controllable = true;
    }

    public void updateFromName(InputName inputName) {
        // Reloading names clears any selection made before.
        this.selected = false;
        this.name = inputName.getName();
        this.exists = inputName.exists();
        this.coefficientUnit = inputName.getCoefficientUnit();
        this.type = inputName.getType();
    }

    /**
     * Formats the value with exactly two decimals in the default locale, followed by a space and
     * the unit; for example 3.5 with unit V gives "3.50 V" in an English locale.
     */
    public String buildCoefficientValue() {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return String.format("%s %s", format.format(coefficientValue), coefficientUnit);
    }

    public Input(int number) {
        super(number);
    }

    public int getType() {
        return type;
    }
}
