/*
 * Wraps a list of Event objects passed to the constructor and returns that same list reference.
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Event;

public class EventsStateMessage {

    /**
     * The constructor always replaces this empty default with its argument, which may be null.
     */
    private List<Event> eventList = new ArrayList<>();

    public EventsStateMessage(final List<Event> eventList) {
        this.eventList = eventList;
    }

    public List<Event> getEventList() {
        return eventList;
    }
}
