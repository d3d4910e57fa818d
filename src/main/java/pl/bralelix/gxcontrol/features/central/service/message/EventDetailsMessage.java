/*
 * Wraps a list of EventDetail objects passed to the constructor and hands back that same list
 * reference.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.features.central.model.EventDetail;

public class EventDetailsMessage {
    /**
     * The constructor always replaces this empty default, so the field holds whatever list the
     * caller passed, null included.
     */
    private List<EventDetail> eventDetails = new ArrayList<>();

    public EventDetailsMessage(List<EventDetail> eventDetails) {
        this.eventDetails = eventDetails;
    }

    public List<EventDetail> getEventDetails() {
        return eventDetails;
    }
}
