/*
 * Extends Name with an input type, a scale coefficient and its unit, stored in a separate
 * InputName table. exists() reports whether the type is nonzero and does not read the exists
 * column inherited from Name.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.InputNameDao;

@DatabaseTable(tableName = "InputName", daoClass = InputNameDao.class)
public class InputName extends Name {

    @DatabaseField
    protected int type;
    @DatabaseField
    protected float coefficient;
    @DatabaseField
    protected String coefficientUnit;

    public InputName (Long id_) {
        id = id_;
    }

    /**
     * Sets the inherited protected fields directly. coefficient and coefficientUnit stay at 0 and
     * null.
     */
    public InputName(Long id_, String name_, int number_, int type_, Crc crc_) {
        id = id_;
        name = name_;
        number = number_;
        type = type_;
        crc = crc_;
    }

    public InputName() {

    }

    public int getType() {
        return type;
    }

    public void setType(int type_) {
        type = type_;
    }

    public float getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(float coefficient_) {
        coefficient = coefficient_;
    }

    public void setCoefficientUnit(String coefficientUnit_) {
        coefficientUnit = coefficientUnit_;
    }

    public String getCoefficientUnit() {
        return coefficientUnit;
    }

    /**
     * type 0 counts as not existing. For example, type 3 returns true.
     */
    public boolean exists() {
        return (type != 0);
    }
}
