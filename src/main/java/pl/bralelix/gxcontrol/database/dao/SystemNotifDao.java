/*
 * Stores system notifications through ORMLite and removes them by age. getSystemNotifs returns
 * every row, newest first by createdAt. deleteOldNotifications walks that list and deletes each
 * notification created more than the cutoff before the current moment, issuing one delete per row.
 */
package pl.bralelix.gxcontrol.database.dao;

import android.text.format.DateUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.SystemNotification;

public class SystemNotifDao extends BaseDaoImpl<SystemNotification, Long>{

    public SystemNotifDao(Class<SystemNotification> dataClass_) throws SQLException {
        super(dataClass_);
    }

    public SystemNotifDao(ConnectionSource p_connectionSource_, Class<SystemNotification> p_dataClass_) throws SQLException {
        super(p_connectionSource_, p_dataClass_);
    }

    public SystemNotifDao(ConnectionSource p_connectionSource_, DatabaseTableConfig<SystemNotification> p_tableConfig_) throws SQLException {
        super(p_connectionSource_, p_tableConfig_);
    }

    public List<SystemNotification> getSystemNotifs() throws SQLException {
        QueryBuilder<SystemNotification,Long> queryBuilder_ = queryBuilder();
        // Passing false to orderBy sorts descending, so the newest createdAt comes first. No
        // filter is applied, so the whole table is loaded.
        return queryBuilder_.orderBy("createdAt", false).query();
    }

    public void deleteOldNotifications() throws SQLException {
        List<SystemNotification> queryResult_ = getSystemNotifs();
        if(!queryResult_.isEmpty()){
            // The current time is read again for each row. The test is strictly greater, so a
            // notification exactly 182 days old (182 × 86,400,000 = 15,724,800,000 ms) is kept.
            // Every row needs a non-null createdAt for this comparison.
            for(SystemNotification notif : queryResult_){
                // The cutoff is 182 days.
                if(new Date().getTime() - notif.getCreatedAt().getTime() > DateUtils.DAY_IN_MILLIS * 182){
                    delete(notif);
                }
            }
        }
    }
}
