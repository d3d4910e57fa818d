/*
 * Extends Name with an integer output type, stored in a separate OutputName table. The
 * constructors fill the inherited protected fields directly.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.OutputNameDao;

@DatabaseTable(tableName = "OutputName", daoClass = OutputNameDao.class)
public class OutputName extends Name {

    /**
     * This field is private, unlike InputName's protected type, so subclasses must go through
     * getType and setType.
     */
    @DatabaseField
    private int type;

    public OutputName(Long id_) {
        this.id = id_;
    }

    public OutputName(Long id_, String name_, int number_, int type_, Crc crc_) {
        this.id = id_;
        this.name = name_;
        this.number = number_;
        this.crc = crc_;
        this.type = type_;
    }

    public OutputName() {

    }

    public int getType() {
        return type;
    }

    public void setType(int type_) {
        type = type_;
    }
}
