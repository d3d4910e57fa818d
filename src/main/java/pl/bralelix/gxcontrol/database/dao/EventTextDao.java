/*
 * Stores event texts per central, filtering on the central_id column.
 * addOrCreateEventTextForCentral treats central plus eventCode as a key: it updates a matching row
 * instead of inserting a second one.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.EventText;

public class EventTextDao extends BaseDaoImpl<EventText, Long>{

    public EventTextDao(ConnectionSource connectionSource, Class<EventText> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public EventTextDao(ConnectionSource connectionSource, DatabaseTableConfig<EventText> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public EventTextDao(Class<EventText> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * central must be non-null, because its id feeds the filter. Returns null when the central has
     * no text for the code.
     */
    public EventText getEventText(Central central, int eventCode) throws SQLException {
        return queryBuilder().where()
                .eq("central_id", central.getId()).and()
                .eq("eventCode", eventCode).queryForFirst();
    }

    public List<EventText> getAllEventTexts (Central central) throws SQLException {
        return queryBuilder().where()
                .eq("central_id", central.getId()).query();
    }

    public void addEventTextForCentral (EventText eventText) throws SQLException {
        create(eventText);
    }

    public void addOrCreateEventTextForCentral(Central central, EventText eventText) throws SQLException {
        EventText old = getEventText(central, eventText.getEventCode());
        // The central is set before saving, so both the create and the update paths store the
        // link.
        eventText.setCentral(central);
        if (old == null) {
            create(eventText);
        } else {
            // Copying the stored id makes update write over the row found above.
            eventText.setId(old.getId());
            update(eventText);
        }
    }

    public void clearAllEventTexts(Central central) throws SQLException {
        // Loads the central's texts first, then deletes them as one collection.
        delete(getAllEventTexts(central));
    }
}
