/*
 * Immutable holder of one identifier string, IMEI or MAC, set once at construction.
 */
package pl.bralelix.gxcontrol.features.notification.model;

public class ConnectToCentral {
    private final String imeiOrMac;

    public ConnectToCentral(String imeiOrMac) {
        this.imeiOrMac = imeiOrMac;
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }
}
