/*
 * Parses the periodic system-state frame and posts what it finds on the default EventBus without
 * sticky events. The first call also reads the central version, the charset and the name CRCs,
 * then sets a flag so this handler instance never reads them again. Every call reads 32 input
 * states, 16 output states, the trouble CRC and an event index. Version, charset and alarm and
 * lock offsets are fixed, while the analog, output, CRC and event offsets come from the
 * Controller. handle stores that controller in a field so the private readers can use it.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.fragment.model.InputsState;
import pl.bralelix.gxcontrol.features.central.fragment.model.OutputsState;
import pl.bralelix.gxcontrol.features.central.service.message.crc.NameCrcMessage;
import pl.bralelix.gxcontrol.features.central.service.message.crc.TroubleCrcMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.InputsStateMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.LanguageStateMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.NewestEventIndexMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.OutputsStateMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class SystemStateHandler implements CentralCommandHandler {

    private static final int ONE_BYTE = 1;
    private static final int BITS_IN_BYTE = 8;
    private static final int CRC_LENGTH = 2;
    private static final int FIRST_EVENT_LENGTH = 2;
    private static final int BYTES_PER_ANALOG_VALUE = 4;
    private static final int CENTRAL_VERSION_START_BYTE_INDEX = 0;
    private static final int CHARSET_BYTE_INDEX = 6;
    private static final int INPUTS_STATE_START_BYTE_INDEX = 7;

    /**
     * Never reset, so reading the version and name CRCs again needs a new handler instance.
     */
    private Boolean initialDataObtained = false;

    private EventBus bus;
    private Controller controller;

    @Override
    public void handle(byte[] answer, Controller controller) {
        this.controller = controller;
        if (!initialDataObtained) {
            readCentralVersion(answer);
            readCharset(answer);
            readNamesCrc(answer);
            initialDataObtained = true;
        }

        readInputsState(answer);
        readOutputsState(answer);
        readTroubleCrc(answer);

        readFirstEventIndex(answer);
    }

    private void readCentralVersion(byte[] answer) {
        Version version = new Version();
        // Byte 0 is the raw central type, bytes 1 and 2 are BCD major and minor, and bytes 3 to 5
        // are BCD year after 2000, month and day.
        version.setCentralType(ByteUtils.byteArrayToInt(answer, CENTRAL_VERSION_START_BYTE_INDEX, ONE_BYTE));
        version.setMajor(ByteUtils.intFromBCD(answer[CENTRAL_VERSION_START_BYTE_INDEX + 1]));
        version.setMinor(ByteUtils.intFromBCD(answer[CENTRAL_VERSION_START_BYTE_INDEX + 2]));
        Calendar date = Calendar.getInstance();
        // clear() zeroes the time fields, so the compilation date does not carry the current time
        // of day.
        date.clear();
        date.set(2000 + ByteUtils.intFromBCD(answer[CENTRAL_VERSION_START_BYTE_INDEX + 3]),
                ByteUtils.intFromBCD(answer[CENTRAL_VERSION_START_BYTE_INDEX + 4]) - 1,
                ByteUtils.intFromBCD(answer[CENTRAL_VERSION_START_BYTE_INDEX + 5]));
        version.setCompilation(date.getTime());
        // The Version object itself is posted, not a wrapper message.
        write(version);
    }


    private void readCharset(byte[] answer) {
        // The raw value of byte 6 is posted unchanged as the language state.
        int charset = ByteUtils.getInt(answer[CHARSET_BYTE_INDEX]);
        write(new LanguageStateMessage(charset));
    }

    private void readInputsState(byte[] answer) {
        List<InputsState> inputsStates = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            InputsState inputsState = new InputsState();
            // i / BITS_IN_BYTE is already integer division. For example, input 13 reads bit 5 of
            // byte 8 for alarm and bit 5 of byte 20 for the lock.
            int byteNdx = (int) Math.floor(i / BITS_IN_BYTE);
            int bitNdx = i - (byteNdx * BITS_IN_BYTE);
            byte alarmByte = answer[byteNdx + INPUTS_STATE_START_BYTE_INDEX];
            // lock bits follow the alarm bits, 12 bytes further
            byte lockByte = answer[byteNdx + INPUTS_STATE_START_BYTE_INDEX + 12];
            inputsState.setViolated(ByteUtils.getBit(alarmByte, bitNdx));
            inputsState.setLockedPermanently(ByteUtils.getBit(lockByte, bitNdx));
            // Input i's analog value is 4 bytes at the controller's start plus 4i, divided by
            // 1000. For example, a raw 12345 becomes 12.345.
            inputsState.setCoefficientValue(ByteUtils.byteArrayToInt(answer,
                    controller.getSystemStateAnalogInputStartIndex() + i* BYTES_PER_ANALOG_VALUE, BYTES_PER_ANALOG_VALUE) / 1000.0);
            inputsStates.add(inputsState);
        }
        write(new InputsStateMessage(inputsStates));
    }

    private void readOutputsState(byte[] answer) {
        List<OutputsState> outputsStates = new ArrayList<>();
        // Sixteen outputs span two bytes from the controller's offset; output i uses bit i%8 of
        // byte i/8.
        for(int i=0; i<16; i++){
            OutputsState outputsState = new OutputsState();
            int byteNdx = (int) Math.floor(i / BITS_IN_BYTE);
            int bitNdx = i - (byteNdx * BITS_IN_BYTE);
            outputsState.setActive(ByteUtils.getBit(answer[byteNdx + controller.getSystemStateOutputsStateStartByteIndex()], bitNdx));
            outputsStates.add(outputsState);
        }
        write(new OutputsStateMessage(outputsStates));
    }

    private void readNamesCrc(byte[] answer) {
        List<Crc> crcs = new ArrayList<>();
        // The name CRCs are 2 bytes each at offsets +2, +4 and +6 from the CRC start; the trouble
        // CRC occupies offset +0.
        crcs.add(new Crc(null, "user", ByteUtils.byteArrayToInt(answer, controller.getSystemStateCrcStartIndex() + 2, CRC_LENGTH), null));
        crcs.add(new Crc(null, "input", ByteUtils.byteArrayToInt(answer, controller.getSystemStateCrcStartIndex() + 4, CRC_LENGTH), null));
        crcs.add(new Crc(null, "output", ByteUtils.byteArrayToInt(answer, controller.getSystemStateCrcStartIndex() + 6, CRC_LENGTH), null));
        write(new NameCrcMessage(crcs));
    }

    private void readTroubleCrc(byte[] answer) {
        Crc crc = new Crc(null, "trouble", ByteUtils.byteArrayToInt(answer, controller.getSystemStateCrcStartIndex(), CRC_LENGTH), null);
        write(new TroubleCrcMessage(crc.getChecksum()));
    }

    private void readFirstEventIndex(byte[] answer) {
        // Two bytes at the controller's event offset, posted as the newest event index.
        int firstEventIndex = ByteUtils.byteArrayToInt(answer, controller.getSystemStateFirstEventIndex(), FIRST_EVENT_LENGTH);
        write(new NewestEventIndexMessage(firstEventIndex));
    }

    /**
     * No constructor sets the bus, so the default bus is fetched lazily.
     */
    private void write(Object data) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(data);
    }

}
