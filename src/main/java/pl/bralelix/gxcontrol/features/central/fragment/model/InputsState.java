/*
 * Plain holder for one input's reported state: whether it is violated, whether it is locked
 * permanently, and a numeric coefficient value; Input.updateFromState copies all three into its
 * own fields.
 */
package pl.bralelix.gxcontrol.features.central.fragment.model;

public class InputsState {

    private boolean violated;
    private boolean lockedPermanently;
    private double coefficientValue;

    public void setViolated(boolean violated) {
        this.violated = violated;
    }

    public boolean getViolated() {
        return violated;
    }

    public void setLockedPermanently(boolean lockedPermanently) {
        this.lockedPermanently = lockedPermanently;
    }

    public boolean getLockedPermanently() {
        return lockedPermanently;
    }

    public void setCoefficientValue(double coefficientValue) {
        this.coefficientValue = coefficientValue;
    }

    public double getCoefficientValue() {
        return coefficientValue;
    }

}
