/*
 * Receives one value of type T for an implementer to display.
 */
package pl.bralelix.gxcontrol.widget;

public interface Bindable<T> {
    void bind(T data);
}
