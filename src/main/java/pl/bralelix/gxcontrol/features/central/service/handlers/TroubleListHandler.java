/*
 * Turns a trouble-list answer into TroubleState entries. After byte 0, the frame splits into two
 * equal halves: trouble bits, then memory bits. Each bit from byte 4 of each half onward becomes
 * one state with index byte*8+bit. The list is posted as one TroubleStateMessage, even when it is
 * empty.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.database.domain.TroubleState;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class TroubleListHandler implements CentralCommandHandler{
    /**
     * Recomputed on every call as half the bytes after byte 0. For example, a 21-byte frame gives
     * 10, and an odd remainder byte at the end is ignored.
     */
    private int troubleBytesCount = 0;
    private static final int BITS_IN_BYTE = 8;
    private static final int TROUBLE_START_INDEX = 4;
    private static final int TROUBLE_DATA_START_INDEX = 1;
    private EventBus bus;

    @Override
    public void handle(byte[] answer, Controller controller) {
        troubleBytesCount = (answer.length-1)/2;
        List<TroubleState> troubleStates = setTroubleWithMemory(answer);
        write(new TroubleStateMessage(troubleStates));
    }

    private List<TroubleState> setTroubleWithMemory(byte[] answer) {
        List<TroubleState> troubleStates = new ArrayList<>();
        // Bytes 0 to 3 of each half are skipped. With 10 bytes per half, the trouble bits come
        // from answer[5..10] and the memory bits from answer[15..20], giving 48 states indexed 32
        // to 79. Frames of 9 bytes or fewer give an empty list.
        for (int i=TROUBLE_START_INDEX; i<troubleBytesCount; i++) {
            for(int j=0; j< BITS_IN_BYTE; j++) {
                TroubleState state = new TroubleState();
                state.setTrouble(ByteUtils.getBit(answer[i+TROUBLE_DATA_START_INDEX], j)? 1:0);
                state.setMemory(ByteUtils.getBit(answer[i+TROUBLE_DATA_START_INDEX+troubleBytesCount], j)? 1:0);
                state.setIndex(i*BITS_IN_BYTE+j);
                troubleStates.add(state);
            }
        }
        return troubleStates;
    }

    /**
     * No constructor sets the bus, so the default bus is fetched lazily and the message is not
     * sticky.
     */
    private void write(Object data) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(data);
    }
}
