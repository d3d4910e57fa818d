/*
 * ORMLite row holding the text and type for one event code of one central. The central is stored
 * as a foreign key and has no getter here.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.bralelix.gxcontrol.database.dao.EventTextDao;

/**
 * The text and type of an event code, as a central describes it.
 */
@DatabaseTable(tableName = "EventText", daoClass = EventTextDao.class)
public class EventText {

    /**
     * ORMLite fills this in when the row is created, so it is null on a new object until then.
     */
    @DatabaseField(generatedId = true)
    private Long    id;
    /**
     * These are boxed Integers, so a field never set stays null in the row rather than 0.
     */
    @DatabaseField
    private Integer eventCode;
    @DatabaseField
    private Integer eventType;
    @DatabaseField
    private String  text;
    /**
     * Stored as the central's id column, linking this text to its central.
     */
    @DatabaseField(foreign = true)
    private Central central;

    // empty constructor for ORMlite
    public EventText() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getEventCode() {
        return eventCode;
    }

    public void setEventCode(Integer eventCode) {
        this.eventCode = eventCode;
    }

    public Integer getEventType() {
        return eventType;
    }

    public void setEventType(Integer eventType) {
        this.eventType = eventType;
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
