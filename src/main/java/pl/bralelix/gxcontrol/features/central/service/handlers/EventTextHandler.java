/*
 * Splits an event-text answer into fixed 95-byte records (a 2-byte event code, a 1-byte type and
 * 92 bytes of UTF-16 text). Each record becomes an EventText with its text trimmed, and the whole
 * list is posted as one EventTextMessage.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.database.domain.EventText;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.service.message.name.EventTextMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class EventTextHandler implements CentralCommandHandler {

    private static final int BYTES_PER_EVENT_CODE = 2;
    private static final int BYTES_PER_EVENT_TYPE = 1;
    private static final int BYTES_PER_EVENT_TEXT = 92;
    private static final int BYTES_PER_EVENT = BYTES_PER_EVENT_CODE + BYTES_PER_EVENT_TYPE + BYTES_PER_EVENT_TEXT;
    private final Charset charset = Charset.forName("UTF-16");

    private EventBus bus;

    /**
     * A null bus is allowed; write then falls back to the default EventBus.
     */
    public EventTextHandler(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void handle(byte[] answer, Controller controller) {
        // Integer division drops any trailing partial record. For example, 200 bytes yield 2
        // records and the last 10 bytes are ignored. A frame shorter than 95 bytes still posts an
        // empty list.
        int eventsCount = answer.length / BYTES_PER_EVENT;
        List<EventText> eventTexts = new ArrayList<>();
        for(int i=0; i<eventsCount; i++){
            EventText eventText= new EventText();
            eventText.setEventCode(ByteUtils.byteArrayToInt(answer, i * BYTES_PER_EVENT, BYTES_PER_EVENT_CODE));
            eventText.setEventType(ByteUtils.byteArrayToInt(answer, i * BYTES_PER_EVENT + BYTES_PER_EVENT_CODE, BYTES_PER_EVENT_TYPE));
            eventText.setText(ByteUtils.toAscii(answer, i * BYTES_PER_EVENT + BYTES_PER_EVENT_CODE + BYTES_PER_EVENT_TYPE, BYTES_PER_EVENT_TEXT, charset).trim());
            eventTexts.add(eventText);
        }
        EventTextMessage msg = new EventTextMessage();
        msg.setEventTexts(eventTexts);
        write(msg);
    }

    private void write(Object data) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(data);
    }
}
