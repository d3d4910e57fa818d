/*
 * Stores a system notification in the SystemNotification table: a title, text, a millis value and
 * a creation date. SystemNotifDao sorts by createdAt and deletes rows older than its cutoff, so
 * every saved row needs createdAt set.
 */
package pl.bralelix.gxcontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import pl.bralelix.gxcontrol.database.dao.SystemNotifDao;

@DatabaseTable(tableName = "SystemNotification", daoClass = SystemNotifDao.class)
public class SystemNotification {

    @DatabaseField(generatedId = true)
    private Long     id;
    @DatabaseField
    private String   text;
    @DatabaseField
    private String   title;
    /**
     * Ordering and pruning use createdAt, not this value.
     */
    @DatabaseField
    private Long     millis;
    /**
     * Persisted through ORMLite's Date mapping. The column name createdAt is what SystemNotifDao
     * orders on.
     */
    @DatabaseField
    private Date     createdAt;

    public SystemNotification() {

    }

    public SystemNotification(Long id_){
        id = id_;
    }

    public SystemNotification(Long id_, String text_, String title_, Long millis_, Date createdAt_) {
        id = id_;
        text = text_;
        title = title_;
        millis = millis_;
        createdAt = createdAt_;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Long getMillis() {
        return millis;
    }

    public String getTitle() {
        return title;
    }

    public void setCreatedAt(Date createdAt_) {
        createdAt = createdAt_;
    }

    public void setMillis(Long millis) {
        this.millis = millis;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
