/*
 * Reads and removes the TroubleName rows that belong to one Central. Rows are matched on the
 * central_id foreign-key column. Clearing reuses that same query and then deletes the matches one
 * at a time.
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
import pl.bralelix.gxcontrol.database.domain.TroubleName;

public class TroubleNameDao extends BaseDaoImpl<TroubleName, Long> {

    public TroubleNameDao(Class<TroubleName> dataClass_) throws SQLException {
        super(dataClass_);
    }

    public TroubleNameDao(ConnectionSource p_connectionSource_, Class<TroubleName> p_dataClass_) throws SQLException {
        super(p_connectionSource_, p_dataClass_);
    }

    public TroubleNameDao(ConnectionSource p_connectionSource_, DatabaseTableConfig<TroubleName> p_tableConfig_) throws SQLException {
        super(p_connectionSource_, p_tableConfig_);
    }

    public List<TroubleName> getTroubleNamesAllForCentral(Central central_) throws SQLException {
        QueryBuilder<TroubleName,Long> queryBuilder_ = queryBuilder();
        Where<TroubleName,Long> where_ = queryBuilder_.where();
        // Only the central's id is compared against central_id, so central_ must be non-null. When
        // nothing matches, an empty list comes back.
        where_.eq("central_id", central_.getId());
        return where_.query();
    }

    public void clearTroubleNamesForCenteral(Central central_) throws SQLException {
        List<TroubleName> troubleNames_ = getTroubleNamesAllForCentral(central_);
        // Each delete issues its own statement. With no matches the loop does nothing.
        for(TroubleName troubleName : troubleNames_){
            delete(troubleName);
        }
    }
}
