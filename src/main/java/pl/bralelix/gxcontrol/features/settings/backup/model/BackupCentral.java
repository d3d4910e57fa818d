/*
 * Keeps a central's settings in a flat form that Gson can write and read for backups, and converts
 * between that form and the database entity. The constructor copies fields from a Central and
 * unpacks its notification filter string into seven booleans. toEntity packs those booleans back
 * into a string in the same order and builds a new Central from the stored values. The phone
 * number is kept in phoneNumber but read and written through getUser and setUser.
 */
package pl.bralelix.gxcontrol.features.settings.backup.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;

public class BackupCentral {

    private String name;

    /**
     * Written to JSON under the key "imei" even when the value is a MAC address.
     */
    @SerializedName("imei")
    private String imeiOrMac;

    private String serial;

    /**
     * Gson uses the field name, so the backup key is phoneNumber, while the accessors for it are
     * getUser and setUser.
     */
    private String phoneNumber;

    private int image;

    private int moduleType;

    private boolean notif;

    private boolean notifAlarms;

    private boolean notifViolations;

    private boolean notifRestore;

    private boolean notifArming;

    private boolean notifBypasses;

    private boolean notifDiagnostic;

    private boolean notifOther;

    public BackupCentral() {
    }

    /**
     * Requires a non-null version and a filter of at least seven characters once notifications are
     * on; otherwise getVersion or charAt throws.
     */
    public BackupCentral(Central central) {
        setName(central.getName());
        setImeiOrMac(central.getImeiOrMac());
        setSerial(central.getCode());
        setUser(central.getUser());
        setImage(central.getIcon());
        setModuleType(central.getVersion().getCentralType());

        setNotif(central.areNotificationsOn());
        // When notifications are off, the passed central's own filter is overwritten with seven
        // zeros, so every flag below copies as false and the caller's entity is changed too.
        if (!central.areNotificationsOn()) {
            central.setNotificationsFilter("0000000");
        }
        // Each filter position maps to one flag, and only the character '1' counts as set; for
        // example "1010000" gives alarms and restore true and the other five false.
        setNotifAlarms(central.getNotificationsFilter().charAt(0) == '1');
        setNotifViolations(central.getNotificationsFilter().charAt(1) == '1');
        setNotifRestore(central.getNotificationsFilter().charAt(2) == '1');
        setNotifArming(central.getNotificationsFilter().charAt(3) == '1');
        setNotifBypasses(central.getNotificationsFilter().charAt(4) == '1');
        setNotifDiagnostic(central.getNotificationsFilter().charAt(5) == '1');
        setNotifOther(central.getNotificationsFilter().charAt(6) == '1');
    }

    public Central toEntity() {

        // Uses the same seven positions as the constructor, so alarms and other set, with the rest
        // clear, gives "1000001".
        String notificationsFlags = (isNotifAlarms() ? "1" : "0")
                + (isNotifViolations() ? "1" : "0")
                + (isNotifRestore() ? "1" : "0")
                + (isNotifArming() ? "1" : "0")
                + (isNotifBypasses() ? "1" : "0")
                + (isNotifDiagnostic() ? "1" : "0")
                + (isNotifOther() ? "1" : "0");

        // Serial and IMEI or MAC are upper-cased with the device's default locale, and a null
        // value in either throws here.
        Central central = new Central(getName(), getSerial().toUpperCase(Locale.getDefault()), getImeiOrMac().toUpperCase(Locale.getDefault()), getUser(), getImage());
        central.setNotificationsOn(isNotif());
        central.setNotificationsFilter(notificationsFlags);
        // Only the module type survives a backup; the other version values are rebuilt as zeros
        // and null.
        central.setVersion(new Version(0, 0, null, getModuleType()));
        return central;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }

    public void setImeiOrMac(String imeiOrMac) {
        this.imeiOrMac = imeiOrMac;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUser() {
        return phoneNumber;
    }

    public void setUser(String user) {
        this.phoneNumber = user;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public boolean isNotif() {
        return notif;
    }

    public void setNotif(boolean notif) {
        this.notif = notif;
    }

    public boolean isNotifAlarms() {
        return notifAlarms;
    }

    public void setNotifAlarms(boolean notifAlarms) {
        this.notifAlarms = notifAlarms;
    }

    public boolean isNotifViolations() {
        return notifViolations;
    }

    public void setNotifViolations(boolean notifViolations) {
        this.notifViolations = notifViolations;
    }

    public boolean isNotifRestore() {
        return notifRestore;
    }

    public void setNotifRestore(boolean notifRestore) {
        this.notifRestore = notifRestore;
    }

    public boolean isNotifArming() {
        return notifArming;
    }

    public void setNotifArming(boolean notifArming) {
        this.notifArming = notifArming;
    }

    public boolean isNotifBypasses() {
        return notifBypasses;
    }

    public void setNotifBypasses(boolean notifBypasses) {
        this.notifBypasses = notifBypasses;
    }

    public boolean isNotifDiagnostic() {
        return notifDiagnostic;
    }

    public void setNotifDiagnostic(boolean notifDiagnostic) {
        this.notifDiagnostic = notifDiagnostic;
    }

    public boolean isNotifOther() {
        return notifOther;
    }

    public void setNotifOther(boolean notifOther) {
        this.notifOther = notifOther;
    }
}
