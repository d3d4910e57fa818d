/*
 * Common base for numbered central items that share a display name, an existence flag and a
 * selection flag; each subclass defines how a state of type T updates it, and toString returns the
 * name, which starts as an empty string.
 */
package pl.bralelix.gxcontrol.features.central.model.abs;

public abstract class CentralComponent<T> {

    public String name = "";
    public boolean exists;
    public boolean selected = false;
    public final int number;

    public CentralComponent(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return this.name;
    }

    public boolean getExists() {
        return this.exists;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void updateFromState(T state);
}
