/*
 * Holds one boxed Integer event index set at construction; being boxed, it may be null.
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

public class NewestEventIndexMessage {

    private final Integer eventIndex;

    public Integer getEventIndex() {
        return eventIndex;
    }


    public NewestEventIndexMessage(Integer eventIndex) {
        this.eventIndex = eventIndex;
    }
}
