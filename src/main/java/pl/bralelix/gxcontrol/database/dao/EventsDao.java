/*
 * Reads and writes events per central, addressed by their index column. The paging queries return
 * slices with the highest index first. createOrUpdateEventsForCentral keeps at most one row per
 * central and index pair that it writes.
 */
package pl.bralelix.gxcontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Event;

public class EventsDao extends BaseDaoImpl<Event, Long>{

    public static final int EVENTS_NUMBER = 4095;

    public EventsDao(ConnectionSource connectionSource, Class<Event> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public EventsDao(ConnectionSource connectionSource, DatabaseTableConfig<Event> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public EventsDao(Class<Event> dataClass) throws SQLException {
        super(dataClass);
    }

    public List<Event> getEventsForCentral(Central central) throws SQLException {
        QueryBuilder<Event, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("central_id", central.getId());
        return queryBuilder.query();
    }

    public void removeAllEventsForCentral(Central central) throws SQLException {
        delete(getEventsForCentral(central));
    }

    /**
     * Returns this central's events with index at most the given value, highest first, capped at
     * perPage. For example, index 100 with perPage 20 gives indexes 100 down to 81 where those
     * rows exist.
     */
    public List<Event> getEventsPartFromDatabase(Central central, int perPage, int index) throws SQLException {
        return queryBuilder()
                .orderBy("index", false).limit((long) perPage)
                .where()
                .eq("central_id", central.getId()).and()
                .le("index", index).query();
    }

    /**
     * Same ordering and limit, but only indexes above the given one. With index 10 and perPage 20,
     * it returns the 20 largest indexes greater than 10.
     */
    public List<Event> getEventsPartFromDatabaseIfLooped(Central central, int perPage, int index) throws SQLException {
        return queryBuilder()
                .orderBy("index", false).limit((long) perPage)
                .where()
                .eq("central_id", central.getId()).and()
                .gt("index", index).query();
    }

    public Event getEventForCentral(Central central, Event event) throws SQLException {
       return queryBuilder().where()
               .eq("central_id", central.getId()).and()
               .eq("index", event.getIndex()).queryForFirst();
    }

    /**
     * Does one lookup per event and assigns the central first. A matching central and index row is
     * updated through its id, otherwise a new row is created. A repeated index in the list updates
     * the row created for its earlier copy.
     */
    public void createOrUpdateEventsForCentral(List<Event> events, Central central) throws SQLException {
        for (Event event: events) {
            Event old = getEventForCentral(central, event);
            event.setCentral(central);
            if (old == null) {
                create(event);
            } else {
                event.setId(old.getId());
                update(event);
            }
        }
    }

    /**
     * Same query as getEventForCentral, but takes the index as a number.
     */
    public Event getEvent(Central central, int newIndex) throws SQLException {
        return queryBuilder().where()
                .eq("central_id", central.getId()).and()
                .eq("index", newIndex).queryForFirst();
    }
}
