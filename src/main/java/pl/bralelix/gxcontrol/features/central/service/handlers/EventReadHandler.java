/*
 * Parses an event-read answer into Event objects. Bytes 0 to 1 hold the starting memory index,
 * byte 2 the event count, and the rest are 8-byte records. A run of eight consecutive 0xFF bytes
 * posts a sticky EndOfEventsMessage. The events are then posted together in one
 * EventsStateMessage, ordered from the highest index down.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.database.domain.Event;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.gxcontrol.features.central.service.message.EndOfEventsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class EventReadHandler implements CentralCommandHandler {

    private static final int BYTES_PER_EVENT = 8;
    private static final int BYTES_PER_CODE = 2;
    private static final int BYTES_PER_TIMESTAMP = 4;
    private static final int MONITOR_RECORD_BYTE = 0;
    private static final int CODE_RECORD_BYTE = 1;
    private static final int TIMESTAMP_RECORD_BYTE = 4;

    private EventBus bus;

    @Override
    public void handle(byte[] answer, Controller controller) {
        // Frames without a count byte are dropped silently and post nothing.
        if (answer.length < 3) {
            return;
        }
        Integer eventsCount = ByteUtils.getInt(answer[2]);
        readEvents(eventsCount, answer);
    }

    private void readEvents(Integer eventsCount, byte[] answer) {
        Integer startIndex = ByteUtils.byteArrayToInt(answer, 0, 2);  //line number in memory [2 bytes]
        byte[] data = Arrays.copyOfRange(answer, 3, answer.length);
        // The count is capped at the number of whole records actually present. For example, a
        // count of 5 with 20 data bytes becomes min(5, 20/8) = 2.
        eventsCount = Math.min(eventsCount, data.length / BYTES_PER_EVENT);
        int count = 0;
        // Scans every byte, not only record boundaries, for eight 0xFF bytes in a row. Finding
        // them posts the end marker, but parsing still continues below.
        for(int i=0; i<data.length; i++){
            if(data[i] == (byte)0xFF)
                count++;
            else
                count = 0;
            if(count == BYTES_PER_EVENT){
                EventBus.getDefault().postSticky(new EndOfEventsMessage());
                break;
            }
        }
        List<Event> events = new ArrayList<>();
        // Events are built from the last record back to the first, with indices descending from
        // start+count-1. For example, a start of 100 and a count of 3 give indices 102, 101 and
        // 100, and index 102 comes from data bytes 16 to 23.
        Integer eventIndex = startIndex + eventsCount - 1;
        Integer offset=0;
        for(int i=eventsCount; i>0; i--){
            Event event = new Event();
            event.setIndex(eventIndex - offset);

            // An event the helper reports as empty keeps only its index and gets a null code.
            if(EventHelper.checkIfEmptyEvent(data, i*BYTES_PER_EVENT, BYTES_PER_EVENT)){
                event.setCode(null);
            } else{
                byte[] record = new byte[BYTES_PER_EVENT]; //one event data
                Arrays.fill( record, (byte) 0 );
                System.arraycopy(data, i*BYTES_PER_EVENT-BYTES_PER_EVENT, record, 0, BYTES_PER_EVENT);
                event.setMonitoringStateS1((record[MONITOR_RECORD_BYTE] >> 4) & 0xF); // 4 high bits
                event.setMonitoringStateS2(record[MONITOR_RECORD_BYTE] & 0xF); // 4 low bits
                // The record layout is byte 0 for the monitoring nibbles, bytes 1 to 2 for the
                // code and bytes 4 to 7 for the timestamp; byte 3 is not read.
                event.setCode(ByteUtils.byteArrayToInt(record, CODE_RECORD_BYTE, BYTES_PER_CODE));
                event.setTimestamp(ByteUtils.byteArrayToInt(record, TIMESTAMP_RECORD_BYTE, BYTES_PER_TIMESTAMP));
            }
            offset++;
            events.add(event);
        }
        write(new EventsStateMessage(events));
    }

    /**
     * No constructor sets the bus, so the default bus is fetched lazily here. This post is not
     * sticky, unlike the end marker.
     */
    private void write(Object data) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(data);
    }
}
