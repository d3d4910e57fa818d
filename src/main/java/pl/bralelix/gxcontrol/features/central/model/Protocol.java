/*
 * Immutable protocol version of the central; toString pads the minor number to two digits, so
 * major 1 and minor 5 give "v1.05".
 */
package pl.bralelix.gxcontrol.features.central.model;

import java.util.Locale;

public class Protocol {

    private final int major;
    private final int minor;

    public Protocol(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "v%d.%02d",getMajor(), getMinor());
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
