/*
 * Creates Crc rows tied to a central and rewrites their checksum, with createOrUpdateCrc choosing
 * between the two.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Crc;

public class CrcDao extends BaseDaoImpl<Crc, Long>{

    public CrcDao(ConnectionSource connectionSource, Class<Crc> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CrcDao(ConnectionSource connectionSource, DatabaseTableConfig<Crc> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CrcDao(Class<Crc> dataClass) throws SQLException {
        super(dataClass);
    }

    public void createCrc(String name, int checksum, Central central) throws SQLException {
        create(new Crc(null, name, checksum, central));
    }

    public void updateCrc(Crc crc, int checksum) throws SQLException {
        // The object passed in is changed in memory before it is saved.
        crc.setChecksum(checksum);
        update(crc);
    }

    public void createOrUpdateCrc(Crc oldCrc, int newChecksum, String name, Central central) throws SQLException {
        // A null oldCrc creates a row from name, checksum and central. Otherwise only the checksum
        // changes, and name and central are ignored so the stored values stay.
        if (oldCrc == null) {
            createCrc(name, newChecksum, central);
        } else {
            updateCrc(oldCrc, newChecksum);
        }
    }
}
