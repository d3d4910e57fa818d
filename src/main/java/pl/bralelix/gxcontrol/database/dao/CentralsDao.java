/*
 * Adds the app's queries on the Central table to OrmLite's generic create, update and delete. List
 * queries return lists, and single-row lookups return null when no row matches.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;

public class CentralsDao extends BaseDaoImpl<Central, Long>{

    public CentralsDao(ConnectionSource connectionSource, Class<Central> dataclass) throws SQLException {
        super(connectionSource, dataclass);
    }

    public CentralsDao(ConnectionSource connectionSource, DatabaseTableConfig<Central> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CentralsDao(Class<Central> dataClass) throws SQLException {
        super(dataClass);
    }

    public Long getCentralsCount() throws SQLException {
        List<Central> centrals = queryForAll();
        // Loads every row and counts it in memory. The int from size() is widened to long by the
        // ternary, and 0L covers a null list.
        return (centrals != null) ? centrals.size() : 0L;
    }

    public List<Central> getOrderedList() throws SQLException {
        // Ascending by the number column. DatabaseHelper's upgrade from version 2 walks the
        // centrals in this order.
        return queryBuilder().orderBy("number", true).query();
    }

    public List<Central> getCentralsWithNotificationsOn() throws SQLException {
        QueryBuilder<Central, Long> queryBuilder = queryBuilder();
        Where<Central, Long> where = queryBuilder.where();
        where.eq("notificationsOn", true);
        return queryBuilder.query();
    }

    public List<Central> getCentralsForSynchronization() throws SQLException {
        QueryBuilder<Central, Long> queryBuilder = queryBuilder();
        Where<Central, Long> where = queryBuilder.where();
        where.eq("synchronizedWithNotificationsServer", false);
        // Where.query() runs the builder's query, returning the centrals whose
        // synchronizedWithNotificationsServer flag is false.
        return where.query();
    }

    public Central getCentralForImeiOrMac(String imeiOrMac) throws SQLException {
        // Both IMEI and MAC values are matched against the imei column only, and the first match
        // or null comes back.
        return queryBuilder().where().eq("imei", imeiOrMac).queryForFirst();
    }

    public Central getCentralForName(String name) throws SQLException {
        // No ordering is set, so when several centrals share a name, which one is returned is not
        // fixed.
        return queryBuilder().where().eq("name", name).queryForFirst();
    }

    public void updateCentralVersion(Central central, Version version) throws SQLException {
        // The given object is changed in memory before it is written, so the caller's instance
        // holds the new version even if update throws.
        central.setVersion(version);
        update(central);
    }
}
