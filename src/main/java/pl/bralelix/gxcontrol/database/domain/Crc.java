/*
 * Records a named checksum belonging to one Central in the Crc table. Name lists (plain, input and
 * output) are attached as foreign collections. The four string constants give ready-made name
 * values, and Central.getCrcForName matches a record against such a name.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import pl.bralelix.gxcontrol.database.dao.CrcDao;

@DatabaseTable(tableName = "Crc", daoClass = CrcDao.class)
public class Crc {

    @DatabaseField(generatedId = true)
    private Long    id;
    @DatabaseField
    private String  name;
    @DatabaseField
    private int     checksum;
    /**
     * ORMLite's naming stores this in a central_id column. Without foreignAutoRefresh, only the
     * central's id is filled in when a Crc is loaded.
     */
    @DatabaseField(foreign = true)
    protected Central central;

    public  static final String INPUT_CRC = "input";
    public  static final String OUTPUT_CRC = "output";
    public  static final String TROUBLE_CRC = "trouble";
    public  static final String USER_CRC = "user";

    @ForeignCollectionField
    private Collection<Name> nameList;
    @ForeignCollectionField
    private Collection<OutputName> outputList;
    @ForeignCollectionField
    private Collection<InputName> inputList;


    public Crc() {
    }

    public Crc(Long id_) {
        id = id_;
    }

    public Crc(Long id_, String name_, int checksum_, Central central_) {
        id = id_;
        name = name_;
        checksum = checksum_;
        central = central_;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }

    public void setNameList(Collection<Name> nameList) {
        this.nameList = nameList;
    }

    public Collection<Name> getNameList() {
        // A null collection yields a new empty list, so callers can iterate without a null check.
        // Anything added to that fresh list is not kept.
        return (nameList == null ? new ArrayList<>() : nameList);
    }

    public void setInputList(Collection<InputName> inputList) {
        this.inputList = inputList;
    }

    public Collection<InputName> getInputList() {
        return (inputList == null ? new ArrayList<>() : inputList);
    }

    public void setOutputList(Collection<OutputName> outputList) {
        this.outputList = outputList;
    }

    /**
     * Unlike the name and input getters, this can return null, so callers must check before
     * iterating.
     */
    public Collection<OutputName> getOutputList() {
        return outputList;
    }
}
