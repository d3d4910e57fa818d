/*
 * ORMLite row with a central's major and minor version, compilation date and type, linked to the
 * central by a foreign key. The nested ModuleType enum maps integer keys to display names. Version
 * is Serializable.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import pl.bralelix.gxcontrol.database.dao.VersionDao;

/**
 * The firmware version and module type of a central, as its system state reports them.
 */
@DatabaseTable(tableName = "Version", daoClass = VersionDao.class)
public class Version implements Serializable {

    /**
     * The module types; the key is the type byte of the system state.
     */
    public enum ModuleType {
        /**
         * Keys run from 1 to 5; fromInt looks a key up among these constants.
         */
        GSM_X(1, "GSM-X"),
        GPRS_A(2, "GPRS-A"),
        ETHM_A(3, "ETHM-A"),
        GPRS_A_LTE(4, "GPRS-A LTE"),
        GSM_X_LTE(5, "GSM-X LTE");

        private final int key;
        private final String name;

        ModuleType(int key, String name) {
            this.key = key;
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for a null or unknown key.
         */
        public static ModuleType fromInt(Integer key) {
            // Linear scan over the five constants; the null check comes first, so a null key is
            // never unboxed. Example: fromInt(3) gives ETHM_A and fromInt(9) gives null.
            for (ModuleType type : values()) {
                if (key != null && type.key == key) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Generated by ORMLite on insert; the four-argument constructor leaves this and central null.
     */
    @DatabaseField(generatedId = true)
    private Long    id;
    @DatabaseField
    private Integer major;
    @DatabaseField
    private Integer minor;
    @DatabaseField
    private Date    compilation;
    /**
     * Boxed, so a value missing from the system state can stay null.
     */
    @DatabaseField
    private Integer centralType;
    /**
     * Stored as the central's id column; a Version loaded through a DAO has only that id filled in
     * unless the central is refreshed.
     */
    @DatabaseField(foreign = true)
    private Central central;

    // empty constructor for ORMlite
    public Version() {
    }

    /**
     * Sets the version fields only; id comes from the database and central from setCentral.
     */
    public Version(Integer major_, Integer minor_, Date compilation_, Integer centralType_) {
        major = major_;
        minor = minor_;
        compilation = compilation_;
        centralType = centralType_;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Date getCompilation() {
        return compilation;
    }

    public void setCompilation(Date compilation) {
        this.compilation = compilation;
    }

    public Integer getCentralType() {
        return centralType;
    }

    public void setCentralType(Integer centralType) {
        this.centralType = centralType;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
