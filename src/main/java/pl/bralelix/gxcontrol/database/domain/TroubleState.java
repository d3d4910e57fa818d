/*
 * Stores one trouble entry of a Central in the TroubleState table. Each row holds an index plus
 * trouble and memory values, and links to the central by a foreign key. TroubleStateDao writes a
 * state only when trouble or memory is nonzero.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.TroubleStateDao;

@DatabaseTable(tableName = "TroubleState", daoClass = TroubleStateDao.class)
public class TroubleState {

    @DatabaseField(generatedId = true)
    protected Long id;
    /**
     * index is an ordinary column, not the key. The generated id identifies the row.
     */
    @DatabaseField
    protected int index;
    @DatabaseField
    protected int trouble;
    @DatabaseField
    private int memory;
    /**
     * TroubleStateDao.addTroubleStatesForCentral fills this just before create. The central_id
     * column it maps to is what the per-central queries filter on.
     */
    @DatabaseField(foreign = true)
    protected Central central;

    public TroubleState(Long id_) {
        id = id_;
    }

    public TroubleState(Long id_, int index_, int trouble_, int memory_, Central central_) {
        id = id_;
        index = index_;
        trouble = trouble_;
        memory = memory_;
        central = central_;
    }

    public TroubleState() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getTrouble()
    {
        return trouble;
    }

    public void setTrouble(int trouble)
    {
        this.trouble = trouble;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central_){
        central = central_;
    }
}
