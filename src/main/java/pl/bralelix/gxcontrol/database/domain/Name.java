/*
 * Holds one named, numbered item that belongs to a Crc, in the Name table. InputName and
 * OutputName extend it and write its protected fields directly.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.NameDao;

@DatabaseTable(tableName = "Name", daoClass = NameDao.class)
public class Name {

    @DatabaseField(generatedId = true)
    protected Long id;
    /**
     * The name column is declared not null, so name must be set before a Name is created in the
     * database.
     */
    @DatabaseField(canBeNull = false)
    protected String name;
    @DatabaseField
    protected int number;
    /**
     * The column is not null with a database default of true. The Java field itself starts false
     * when built by any constructor here, until setExists is called.
     */
    @DatabaseField(canBeNull = false, defaultValue = "true")
    protected boolean exists;
    @DatabaseField(foreign = true)
    protected Crc crc;

    public Name(Long id_) {
        id = id_;
    }

    public Name(Long id_, String name_, int number_, Crc crc_) {
        id = id_;
        name = name_;
        number = number_;
        crc = crc_;
    }

    public Name() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id_) {
        id = id_;
    }

    public String getName() {
        return name;
    }

    public void setName(String name_) {
        name = name_;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number_) {
        number = number_;
    }

    public Crc getCrc() {
        return crc;
    }

    public void setCrc(Crc crc_) {
        crc = crc_;
    }

    public boolean getExists() {
        return exists;
    }

    public void setExists(boolean exists_) {
        exists = exists_;
    }
}
