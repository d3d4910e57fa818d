/*
 * Serializable value holding one central's device type, name, id, user and a hardware identifier.
 * The constructor strips spaces from the id and sorts the identifier into IMEI or MAC by its
 * length. The name and user getters turn null into an empty string.
 */
package pl.bralelix.gxcontrol.features.managment.model;

import android.text.TextUtils;

import java.io.Serializable;

public class CentralData implements Serializable {
    private final String device;
    private final String name;
    private final String id;
    private String imei;
    private String mac;
    private String user;

    public CentralData(String device, String name, String id, String imeiOrMac, String user) {
        this.device = device;
        this.name = name;
        // id and imeiOrMac must be non-null, since replaceAll on null throws NullPointerException.
        this.id = id.replaceAll(" ", "");
        setImeiOrMac(imeiOrMac.replaceAll(" ", "").replaceAll(":", "")); //remove spaces and colons
        this.user = user;
    }

    public String getDevice() {
        return device;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getId() {
        return id;
    }

    /**
     * Prefers imei; whichever field is used comes back trimmed with dashes and colons removed, and
     * an empty string is returned when both are null or empty.
     */
    public String getImeiOrMac() {
        if (imei != null && !imei.equals("")) {
            return imei.trim().replace("-", "").replace(":", "");
        } else if (mac != null && !mac.equals("")) {
            return mac.trim().replace("-", "").replace(":", "");
        } else {
            return "";
        }
    }

    /**
     * More than 12 characters counts as an IMEI, otherwise a MAC: 00:11:22:33:44:55 loses its
     * colons to 12 characters and lands in mac, while a 15-digit IMEI lands in imei.
     */
    private void setImeiOrMac(String imeiOrMac) {
        if (imeiOrMac.length() > 12) {
            imei = imeiOrMac;
        } else {
            mac = imeiOrMac;
        }
    }

    public String getUser() {
        return user == null ? "" : user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * A null or empty device type counts as supported; otherwise the text must match one of
     * Device's labels ignoring case, so "gsm-x lte" passes.
     */
    public boolean isSupportedDevice() {
        return TextUtils.isEmpty(device) || Device.isSupportedDevice(device);
    }

    public enum Device {
        GSMX("GSM-X"), GSMX_LTE("GSM-X LTE"), GPRSA("GPRS-A"), GPRSA_LTE("GPRS-A LTE"), ETHMA("ETHM-A"),GX("GX");

        private final String device;

        Device(String device) {
            this.device = device;
        }

        public String getDevice() {
            return device;
        }

        static boolean isSupportedDevice(String device) {
            for(Device d : Device.values()) {
                if(d.getDevice().equalsIgnoreCase(device))
                    return true;
            }
            return false;
        }
    }

}
