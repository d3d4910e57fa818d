/*
 * Reads and writes the Version row linked to a Central. getVersion finds it through the central_id
 * column. createVersion and updateVersion attach the central and copy the id of the version the
 * central already references, then call create or update.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;

public class VersionDao extends BaseDaoImpl<Version, Long>{

    public VersionDao(Class<Version> dataClass_) throws SQLException {
        super(dataClass_);
    }

    public VersionDao(ConnectionSource p_connectionSource_, DatabaseTableConfig<Version> p_tableConfig_) throws SQLException {
        super(p_connectionSource_, p_tableConfig_);
    }

    public VersionDao(ConnectionSource p_connectionSource_, Class<Version> p_dataClass_) throws SQLException {
        super(p_connectionSource_, p_dataClass_);
    }

    public Version getVersion(Central central_) throws SQLException{
        QueryBuilder<Version, Long> queryBuilder_ = queryBuilder();
        Where<Version,Long> where_ = queryBuilder_.where();
        where_.eq("central_id", central_.getId());
        // queryForFirst returns the first matching row, or null when the central has no version.
        return where_.queryForFirst();
    }


    public void createVersion(Version version_, Central central_) throws SQLException{
        version_.setCentral(central_);
        // The id comes from central_.getVersion(), so the central must already reference a
        // Version, and the written row takes that id.
        version_.setId(central_.getVersion().getId());
        create(version_);
    }


    public void updateVersion(Version version_, Central central_) throws SQLException{
        version_.setCentral(central_);
        // Copying the id from the central's current version makes update target that row, whatever
        // id version_ carried before.
        version_.setId(central_.getVersion().getId());
        update(version_);
    }
}
