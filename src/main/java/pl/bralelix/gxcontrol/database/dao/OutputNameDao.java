/*
 * Saves the output names that belong to a Crc. It inserts the given objects when the Crc has none
 * stored, and otherwise renames the stored rows from the new list.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.OutputName;

public class OutputNameDao extends BaseDaoImpl<OutputName, Long>{

    public OutputNameDao(ConnectionSource connectionSource, Class<OutputName> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public OutputNameDao(ConnectionSource connectionSource, DatabaseTableConfig<OutputName> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public OutputNameDao(Class<OutputName> dataClass) throws SQLException {
        super(dataClass);
    }

    public void createOutputNames(Crc crc, List<OutputName> inputNames) throws SQLException {
        for (int i = 0; i <= inputNames.size() - 1; i++) {
            // The caller's objects are attached to the crc and inserted in list order.
            OutputName inputName = inputNames.get(i);
            inputName.setCrc(crc);
            create(inputName);
        }
    }

    public void updateOutputNames(Collection<OutputName> oldOutputNames, List<OutputName> newOutputNames) throws SQLException {
        for (OutputName inputName: oldOutputNames) {
            // Only the name is copied. It is looked up using the stored row's number as the list
            // index, and a number at or past the list size throws IndexOutOfBoundsException.
            inputName.setName(newOutputNames.get(inputName.getNumber()).getName());
            update(inputName);
        }
    }

    public void createOrUpdateOutputNames(Crc crc, List<OutputName> newInputNames) throws SQLException {
       // When rows already exist, new-list entries beyond the stored numbers are not added.
       if (crc.getOutputList().size() == 0) {
           createOutputNames(crc, newInputNames);
       } else {
           updateOutputNames(crc.getOutputList(), newInputNames);
       }
    }
}
