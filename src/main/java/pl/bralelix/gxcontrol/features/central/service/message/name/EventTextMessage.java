/*
 * Mutable holder of an EventText list, filled through the setter rather than through a
 * constructor.
 */
package pl.bralelix.gxcontrol.features.central.service.message.name;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.EventText;

/**
 * Kontener eventTexts
 */
public class EventTextMessage {

    /**
     * Stays an empty list until setEventTexts is called; the setter stores its argument as is, so
     * it may become null.
     */
    private List<EventText> eventTexts = new ArrayList<>();

    public void setEventTexts(final List<EventText> eventTexts) {
        this.eventTexts = eventTexts;
    }

    public List<EventText> getEventTexts() {
        return eventTexts;
    }
}
