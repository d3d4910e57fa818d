/*
 * Immutable result of an auto-discovery push, posted on the event bus by MyGcmListenerService. The
 * device key is always set; id, token and phone number are filled only when the push reported
 * success and are null otherwise.
 */
package pl.bralelix.gxcontrol.features.managment.sms.message;

import androidx.annotation.Nullable;

public class SmsDataMessage {
    private final String imeiOrMac;
    private final String id;
    private final String token;
    private final String phoneNumber;

    public SmsDataMessage(String imeiOrMac, @Nullable String id, @Nullable String token, @Nullable String phoneNumber) {
        this.imeiOrMac = imeiOrMac;
        this.id = id;
        this.token = token;
        this.phoneNumber = phoneNumber;
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
