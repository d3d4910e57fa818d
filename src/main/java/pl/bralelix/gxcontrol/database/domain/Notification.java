/*
 * ORMLite row for a notification text tied to a central. It is Serializable and keeps both a
 * millis value and a creation Date.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import pl.bralelix.gxcontrol.database.dao.NotifDao;

/**
 * A push notification received for a central and not seen yet.
 */
@DatabaseTable(tableName = "Notification", daoClass = NotifDao.class)
public class Notification implements Serializable {

    /**
     * Generated by ORMLite on insert unless the full constructor supplies it.
     */
    @DatabaseField(generatedId = true)
    private Long    id;
    @DatabaseField
    private String  text;
    @DatabaseField
    private Long    millis;
    @DatabaseField
    private Date    createdAt;
    @DatabaseField(foreign = true)
    private Central central;

    // empty constructor for ORMlite
    public Notification() {
    }

    /**
     * Sets every column, the id included, so a caller can rebuild a stored row from its values.
     */
    public Notification(Long id_, String text_, Long millis_, Date createdAt_, Central central_) {
        id = id_;
        text = text_;
        millis = millis_;
        createdAt = createdAt_;
        central = central_;
    }

    public String getText() {
        return text;
    }
}
