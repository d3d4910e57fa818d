/*
 * Decodes a trouble-name reply from the central and posts it on the event bus as a
 * TroubleNameMessage. handle reads a two-byte index from byte 0, a two-byte value from byte 2 and
 * a 62-byte name from byte 4 with the UTF-16 charset. It then copies the index and the name into
 * the message and hands it to write.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.nio.charset.Charset;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.service.message.name.TroubleNameMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class TroubleTextHandler implements CentralCommandHandler {

    private static final int TROUBLE_NAME_START_BYTE_INDEX = 4;
    private static final int TROUBLE_START_INDEX = 0;
    private static final int CME_SIM_START_INDEX = 2;
    private static final int INDEX_LENGTH = 2;
    private static final int NAME_LENGTH = 62;
    /**
     * May be null when the constructor is given null; write then replaces it with the default bus
     * on first use and keeps it from then on.
     */
    private EventBus bus;
    private final Charset charset = Charset.forName("UTF-16");


    public TroubleTextHandler(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void handle(byte[] response, Controller controller) {
        Integer index = readIndex(response);
        Integer cmeSimIndex = readCmeSimIndex(response);
        String troubleName = readTroubleName(response);

        TroubleNameMessage troubleNameMessage = new TroubleNameMessage();
        troubleNameMessage.setIndex(index);
        troubleNameMessage.setName(troubleName);

        write(troubleNameMessage);
    }

    private Integer readIndex(byte[] response) {
        return ByteUtils.byteArrayToInt(response, TROUBLE_START_INDEX, INDEX_LENGTH);
    }

    private Integer readCmeSimIndex(byte[] response) {
        return ByteUtils.byteArrayToInt(response, CME_SIM_START_INDEX, INDEX_LENGTH);
    }

    private String readTroubleName(byte[] response) {
        // The name field covers bytes 4 to 65 of the reply and is handed to ByteUtils with the
        // UTF-16 charset above.
        return ByteUtils.toAscii(response, TROUBLE_NAME_START_BYTE_INDEX, NAME_LENGTH, charset);

    }

    private void write(Object object) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(object);
    }
}
