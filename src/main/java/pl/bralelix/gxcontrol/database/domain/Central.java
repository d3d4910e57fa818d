/*
 * Describes one controlled central as an ORMLite entity in the Central table. It holds the
 * central's identifier, code, user, icon and notification settings, plus a foreign link to its
 * Version. Child tables (CRCs, events, event texts, trouble states, trouble names, notifications)
 * point back here and appear as foreign collections. Lookup helpers scan those collections
 * linearly, by CRC name or by trouble index. isEthmA takes the module type from the linked Version
 * when it holds a known type, and otherwise infers it from the identifier string.
 */
package pl.bralelix.gxcontrol.database.domain;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import pl.bralelix.gxcontrol.database.dao.CentralsDao;

@DatabaseTable(tableName = "Central", daoClass = CentralsDao.class)
public class Central implements Serializable{

    @DatabaseField(generatedId = true)
    private Long     id;
    @DatabaseField
    private Long     number;
    @DatabaseField
    private String   name;
    @DatabaseField
    private String   code;
    /**
     * This field is stored in the column named imei whatever the field is called, so queries must
     * use that column name.
     */
    @DatabaseField(columnName = "imei")
    private String   imeiOrMac;
    @DatabaseField
    private String   user;
    @DatabaseField
    private int      icon;
    @ForeignCollectionField
    private Collection<Crc> crcList;
    @ForeignCollectionField
    private Collection<Event> eventList;
    @ForeignCollectionField
    private Collection<EventText> eventTextList;
    @ForeignCollectionField
    private Collection<TroubleState> troubleList;
    @ForeignCollectionField
    private Collection<TroubleName> troubleNameList;
    @ForeignCollectionField
    private Collection<Notification> notificationList;
    @DatabaseField
    private Integer  firstEventAddress;
    @DatabaseField
    private Integer unreadEventsCount;
    @DatabaseField
    private boolean  notificationsEnabled;
    @DatabaseField
    private String   notificationsFilter;
    @DatabaseField
    private boolean  notificationsOn;
    @DatabaseField
    private boolean  synchronizedWithNotificationsServer;
    @DatabaseField
    private Integer  language;

    /**
     * The Version is loaded together with the central, and nested foreign objects below it are
     * refreshed at most three levels deep.
     */
    @DatabaseField(foreign = true, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true)
    private Version version;

    // empty constructor for ORMlite
    public Central(){}

    /**
     * id stays null here, so ORMLite generates it on create. number, version and the notification
     * fields keep their defaults.
     */
    public Central(String name_, String code_, String imeiOrMac_, String user_, int icon_) {
        this.name = name_;
        this.code = code_;
        this.imeiOrMac = imeiOrMac_;
        this.user = user_;
        this.icon = icon_;
    }

    public Central(Long id_, Long number_, String name_, String code_, String imeiOrMac_, String user_, int icon_) {
        this.number = number_;
        this.id     = id_;
        this.name   = name_;
        this.code   = code_;
        this.imeiOrMac = imeiOrMac_;
        this.user   = user_;
        this.icon   = icon_;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }

    public String getUser() {
        return user;
    }

    public int getIcon() {
        return icon;
    }

    public Long getId(){
        return id;
    }

    public Long getNumber(){
        return number;
    }

    public Version getVersion() {
        return version;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public void setName(String name_) {
        this.name = name_;
    }

    public void setCode(String code_) {
        this.code = code_;
    }

    public void setImeiOrMac(String imeiOrMac_) {
        this.imeiOrMac = imeiOrMac_;
    }

    public void setUser(String user_) {
        this.user = user_;
    }

    public void setIcon(int icon_) {
        this.icon = icon_;
    }

    public void setNumber(Long number_){
        number = number_;
    }

    public void setVersion(Version version_) {
        version = version_;
    }

    public void setCrcList(List<Crc> crcList_){
        crcList = crcList_;
    }

    public void setNotificationList(List<Notification> list_) {
        notificationList = list_;
    }

    public Collection<Notification> getNotificationList() {
        return notificationList;
    }

    /**
     * A null collection counts as zero notifications.
     */
    public int getNotificationsCount() {
        if(notificationList == null){
            return 0;
        }
        return notificationList.size();
    }

    public Collection<Crc> getCrcList() {
        return crcList;
    }

    /**
     * A linear scan that returns the first entry whose name equals name_, or null when none does.
     * crcList must be non-null. Lookup keys can be values such as Crc.INPUT_CRC or
     * Crc.TROUBLE_CRC.
     */
    public Crc getCrcForName(String name_){
        for(Crc entry : crcList){
            if(entry.getName().equals(name_)){
                return entry;
            }
        }
        return null;
    }

    public Collection<TroubleState> getTroubleList() {
        return troubleList;
    }

    public void setTroubleList(Collection<TroubleState> troubleList) {
        this.troubleList = troubleList;
    }

    public Collection<TroubleName> getTroubleNameList() {
        return troubleNameList;
    }

    public void setTroubleNameList(Collection<TroubleName> troubleNameList) {
        this.troubleNameList = troubleNameList;
    }

    public void setUnreadEventsCount(Integer unreadEventsCount) {
        this.unreadEventsCount = unreadEventsCount;
    }

    public Integer getUnreadEventsCount() {
        return unreadEventsCount;
    }

    /**
     * Returns false for a null list. Otherwise it returns true as soon as any TroubleName has
     * index trblIndex_.
     */
    public boolean containsTroubleNameForIndex(int trblIndex_){
        if(troubleNameList == null) return false;
        Iterator<TroubleName> iter_ = troubleNameList.iterator();
        while(iter_.hasNext()){
            if(iter_.next().getIndex() == trblIndex_) return true;
        }
        return false;
    }

    /**
     * Unlike containsTroubleNameForIndex, this does not check for a null list, so callers should
     * check with that method first. When no index matches, a fixed placeholder message is returned
     * instead of null.
     */
    public String getTroubleNameForIndex(int trblIndex_){
        Iterator<TroubleName> iter_ = troubleNameList.iterator();
        while(iter_.hasNext()){
            TroubleName trbl_ = iter_.next();
            if(trbl_.getIndex() == trblIndex_) return trbl_.getText();
        }
        return "Coulnd not find name - check for errors";
    }

    public Integer getFirstEventAddress() {
        return firstEventAddress;
    }

    public void setFirstEventAddress(Integer firstEventAddress) {
        this.firstEventAddress = firstEventAddress;
    }

    public boolean isNotificationServiceEnabled() {
        return notificationsEnabled;
    }

    /**
     * The Boolean is auto-unboxed into the primitive field, so a null argument throws
     * NullPointerException. setNotificationsOn behaves the same way.
     */
    public void setNotificationServiceEnabled(Boolean isNotificationServiceEnabled) {
        notificationsEnabled = isNotificationServiceEnabled;
    }

    public String getNotificationsFilter() {
        return notificationsFilter;
    }

    public void setNotificationsFilter(String notificationsFilter) {
        this.notificationsFilter = notificationsFilter;
    }

    public boolean areNotificationsOn() {
        return notificationsOn;
    }

    public void setNotificationsOn(Boolean on) {
        notificationsOn = on;
    }

    public boolean isSynchronizedWithNotificationsServer() {
        return synchronizedWithNotificationsServer;
    }

    public void setSynchronizedWithNotificationsServer(boolean synchronizedWithNotificationsServer) {
        this.synchronizedWithNotificationsServer = synchronizedWithNotificationsServer;
    }

    // Without a known module type, an ETHM-A is recognised by a MAC starting with '0'
    public boolean isEthmA(){
        // Example: a version whose centralType equals ETHM_A's key gives true, and any other known
        // type gives false. With no version or an unknown type, an identifier "0A1B" gives true
        // and "3521" gives false. A null or empty identifier leaves the result false.
        boolean equality_ = false;
        // A non-null result from fromInt counts as a known type. The two null checks before it
        // keep getCentralType() from being called on a missing version or unboxed when absent.
        if(getVersion() != null &&
           getVersion().getCentralType() != null &&
           Version.ModuleType.fromInt(getVersion().getCentralType()) != null){
            equality_ = (getVersion().getCentralType().intValue() == Version.ModuleType.ETHM_A.getKey());
        }else if(!TextUtils.isEmpty(getImeiOrMac())){
            char firstChar_ = getImeiOrMac().charAt(0);
            equality_ = (firstChar_ == '0');
        }
        return equality_;
    }
}
