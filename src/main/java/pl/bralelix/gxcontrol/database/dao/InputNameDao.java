/*
 * Saves the input names that belong to a Crc. createOrUpdateInputNames inserts the whole list when
 * the Crc has none stored, and otherwise rewrites the stored rows from the new list.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.InputName;

public class InputNameDao extends BaseDaoImpl<InputName, Long>{

    public InputNameDao(ConnectionSource connectionSource, Class<InputName> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public InputNameDao(ConnectionSource connectionSource, DatabaseTableConfig<InputName> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public InputNameDao(Class<InputName> dataClass) throws SQLException {
        super(dataClass);
    }

    public void createInputNames(Crc crc, List<InputName> inputNames) throws SQLException {
        for (int i = 0; i <= inputNames.size() - 1; i++) {
            // The caller's objects themselves are attached to the crc and inserted, in list order.
            InputName inputName = inputNames.get(i);
            inputName.setCrc(crc);
            create(inputName);
        }
    }

    public void updateInputNames(Collection<InputName> oldInputNames, List<InputName> newInputNames) throws SQLException {
        for (InputName inputName: oldInputNames) {
            // The new list must be indexed by input number: stored input 3 takes its values from
            // newInputNames.get(3), and a number at or past the list size throws
            // IndexOutOfBoundsException.
            InputName newInputName = newInputNames.get(inputName.getNumber());
            inputName.setName(newInputName.getName());
            inputName.setType(newInputName.getType());
            inputName.setCoefficientUnit(newInputName.getCoefficientUnit());
            inputName.setCoefficient(newInputName.getCoefficient());
            update(inputName);
        }
    }

    public void createOrUpdateInputNames(Crc crc, List<InputName> newInputNames) throws SQLException {
       // Only rows already stored are updated, and new-list entries with no stored counterpart are
       // not created.
       if (crc.getInputList().size() == 0) {
           createInputNames(crc, newInputNames);
       } else {
           updateInputNames(crc.getInputList(), newInputNames);
       }
    }
}
