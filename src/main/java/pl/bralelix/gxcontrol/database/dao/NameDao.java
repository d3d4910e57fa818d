/*
 * Saves the names of a Crc. The first save creates fresh Name rows numbered by list position;
 * later saves overwrite name and exists on each stored row, found through its number.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.Name;

public class NameDao extends BaseDaoImpl<Name, Long>{

    public NameDao(ConnectionSource connectionSource, Class<Name> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public NameDao(ConnectionSource connectionSource, DatabaseTableConfig<Name> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public NameDao(Class<Name> dataClass) throws SQLException {
        super(dataClass);
    }

    public void createNames(Crc crc, List<Name> inputNames) throws SQLException {
        for (int i = 0; i <= inputNames.size() - 1; i++) {
            // The row's number is the position i, so the lookup by getNumber in updateNames
            // returns the same slot. For example, the third entry is stored with number 2.
            Name name = new Name(null, inputNames.get(i).getName(), i, crc);
            name.setExists(inputNames.get(i).getExists());
            create(name);
        }
    }

    public void updateNames(Collection<Name> oldNames, List<Name> newNames) throws SQLException {
        for (Name name: oldNames) {
            // newNames must hold an entry for every stored number, or get throws
            // IndexOutOfBoundsException.
            name.setName(newNames.get(name.getNumber()).getName());
            name.setExists(newNames.get(name.getNumber()).getExists());
            update(name);
        }
    }

    public void createOrUpdateNames(Crc crc, List<Name> newInputNames) throws SQLException {
       if (crc.getNameList().size() == 0) {
           createNames(crc, newInputNames);
       } else {
           updateNames(crc.getNameList(), newInputNames);
       }
    }
}
