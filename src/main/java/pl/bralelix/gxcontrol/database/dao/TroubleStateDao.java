/*
 * Keeps the stored trouble states of each Central. States are looked up by the central_id column.
 * They are added only when they carry a nonzero trouble or memory value, and cleared by querying a
 * central's rows and deleting them one by one.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.TroubleState;

public class TroubleStateDao extends BaseDaoImpl<TroubleState, Long> {

    public TroubleStateDao(Class<TroubleState> dataClass_) throws SQLException {
        super(dataClass_);
    }

    public TroubleStateDao(ConnectionSource p_connectionSource_, DatabaseTableConfig<TroubleState> p_tableConfig_) throws SQLException {
        super(p_connectionSource_, p_tableConfig_);
    }

    public TroubleStateDao(ConnectionSource p_connectionSource_, Class<TroubleState> p_dataClass_) throws SQLException {
        super(p_connectionSource_, p_dataClass_);
    }

    public List<TroubleState> getTroubleStatesAllForCentral(Central central_) throws SQLException{
        QueryBuilder<TroubleState, Long> queryBuilder_ = queryBuilder();
        Where<TroubleState,Long> where_ = queryBuilder_.where();
        where_.eq("central_id", central_.getId());
        return where_.query();
    }

    public void addTroubleStatesForCentral(List<TroubleState> troubleStates_, Central central_) throws SQLException{
        for(TroubleState ts : troubleStates_){
            // A state with both trouble and memory equal to 0 is skipped. For example, index 5
            // with trouble 0 and memory 0 is never stored, while trouble 0 with memory 1 is.
            if(ts.getMemory() != 0 || ts.getTrouble() != 0) {
                // The central is set on the passed object before create so that the row gets its
                // central_id. The caller's objects are changed in place.
                ts.setCentral(central_);
                create(ts);
            }
        }
    }

    public void clearTroubleStatesForCentral(Central central_) throws SQLException{
        Collection<TroubleState> states_ = getTroubleStatesAllForCentral(central_);
        // Guards against a null result. An empty list simply skips the loop.
        if(states_ == null) return;
        for(TroubleState state : states_){
            delete(state);
        }
    }
}
