/*
 * ORMLite row naming one trouble of a central by its index. The central is a foreign key with only
 * a setter.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.TroubleNameDao;

@DatabaseTable(tableName = "TroubleName", daoClass = TroubleNameDao.class)
public class TroubleName {

    @DatabaseField(generatedId = true)
    private Long    id;
    /**
     * A primitive int, so an unset index is stored as 0, not null.
     */
    @DatabaseField
    private int     index;
    @DatabaseField
    private String  text;
    /**
     * Stored as the central's id column.
     */
    @DatabaseField(foreign = true)
    private Central central;

    // empty constructor for ORMlite
    public TroubleName() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
