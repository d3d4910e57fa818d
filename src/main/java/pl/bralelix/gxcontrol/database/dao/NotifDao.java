/*
 * Deletes and lists the notifications stored for a central. The reset also drops the central's
 * in-memory list.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Notification;

public class NotifDao extends BaseDaoImpl<Notification, Long>{

    public NotifDao(ConnectionSource connectionSource, Class<Notification> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public NotifDao(ConnectionSource connectionSource, DatabaseTableConfig<Notification> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public NotifDao(Class<Notification> dataClass) throws SQLException {
        super(dataClass);
    }

    public void resetNotificationListForCentral(Central central) throws SQLException {
        // Deletes rows one at a time from the central's loaded list, guarded by its count. Setting
        // the list to null changes only the Central object in memory, which is not saved here.
        if (central.getNotificationsCount() > 0) {
            for (Notification notif : central.getNotificationList()) {
                delete(notif);
            }
        }
        central.setNotificationList(null);
    }

    public List<Notification> getUnseenNotifs(Central central) throws SQLException {
        QueryBuilder<Notification, Long> queryBuilder = queryBuilder();
        // Returns every notification of the central with the newest createdAt first, and applies
        // no other filter.
        queryBuilder.orderBy("createdAt", false);
        queryBuilder.where().eq("central_id", central.getId());
        return queryBuilder.query();
    }

}
