/*
 * Decodes a name-read answer into user, input or output names and posts each list as a sticky
 * message tagged with its group. Byte 0 picks one of five cases: 0x10 and 0x08 for output groups 1
 * and 0, 0x04 and 0x02 for input groups 1 and 0, and 0x01 for users. When the controller's
 * name-read command is at least 2 bytes long, byte 1 also picks output groups 3 and 2 (0x08, 0x04)
 * or input groups 3 and 2 (0x02, 0x01) from the same payload. Names sit in 32-byte UTF-16 slots
 * starting at byte 1.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.database.domain.InputName;
import pl.bralelix.gxcontrol.database.domain.Name;
import pl.bralelix.gxcontrol.database.domain.OutputName;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class NameReadHandler implements CentralCommandHandler {

    private static final int BYTES_PER_NAME = 32;
    private static final int ONE_BYTE = 1;
    private static final int BYTES_PER_UNIT_NAME = 8;

    private static final int NUMBER_OF_INPUT_TYPES = 16;
    private static final int NUMBER_OF_OUTPUT_NAMES = 16;
    private static final int NUMBER_OF_INPUT_NAMES = 16;
    private static final int NUMBER_OF_USER_NAMES = 8;

    private static final int FIRST_GROUP = 0;
    private static final int SECOND_GROUP = 1;
    private static final int THIRD_GROUP = 2;
    private static final int FOURTH_GROUP = 3;

    private final Charset charset = Charset.forName("UTF-16");
    private final EventBus bus;

    public NameReadHandler(EventBus bus) {
        super();
        this.bus = bus;
    }

    @Override
    public void handle(byte[] answer, Controller controller) {
        // Only single-bit values match; any other value, such as 0x00 or 0x0C, posts nothing for
        // byte 0.
        int partTypesByte = ByteUtils.getInt(answer[0]);

        switch (partTypesByte) {
            case 0x10:
                readOutputNamesAndState(answer, SECOND_GROUP);
                break;
            case 0x08:
                readOutputNamesAndState(answer, FIRST_GROUP);
                break;
            case 0x04:
                readInputNames(answer, SECOND_GROUP);
                break;
            case 0x02:
                readInputNames(answer, FIRST_GROUP);
                break;
            case 0x01:
                readUserNames(answer);
                break;
        }
        // Shorter name-read commands carry no groups byte, so byte 1 is not interpreted.
        if (controller.getNameReadCommandLength() < 2) {
            return;
        }

        // If both bytes match, the same payload is parsed twice and posted under two groups.
        int groupsByte = ByteUtils.getInt(answer[1]);
        switch (groupsByte) {
            case 0x08:
                readOutputNamesAndState(answer, FOURTH_GROUP);
                break;
            case 0x04:
                readOutputNamesAndState(answer, THIRD_GROUP);
                break;
            case 0x02:
                readInputNames(answer, FOURTH_GROUP);
                break;
            case 0x01:
                readInputNames(answer, THIRD_GROUP);
                break;
        }
    }

    /**
     * Eight names in slots starting at bytes 1, 33, up to 225, numbered 0 to 7.
     */
    private void readUserNames(byte[] answer) {
        List<Name> userNames = new ArrayList<>();
        for(int i=0; i<NUMBER_OF_USER_NAMES; i++){
            String name = ByteUtils.toAscii(answer, 1+i*BYTES_PER_NAME, BYTES_PER_NAME, charset).trim();
            userNames.add(i, new Name(null, name, i, null));
        }
        bus.postSticky(new UserNamesMessage(userNames));
    }

    /**
     * Sixteen names fill bytes 1 to 512, one type byte per input follows from byte 513, and 8-byte
     * unit strings follow from byte 529. The answer therefore needs at least 657 bytes. For
     * example, input 3 of group 1 gets number 19, its type from byte 516 and its unit from bytes
     * 553 to 560.
     */
    private void readInputNames(byte[] answer, int group) {
        List<InputName> inputNames = new ArrayList<>();
        for(int i=0; i< NUMBER_OF_INPUT_NAMES; i++){
            String name = ByteUtils.toAscii(answer, 1+i*BYTES_PER_NAME, BYTES_PER_NAME, charset).trim();
            InputName inputName = new InputName();

            inputName.setNumber(getGroupStartIndex(group) + i);
            inputName.setName(name);
            inputName.setType(ByteUtils.getInt(answer[513+i]));
            inputName.setCoefficientUnit(ByteUtils.toAscii(answer, 513 + NUMBER_OF_INPUT_TYPES +
                            i * BYTES_PER_UNIT_NAME, BYTES_PER_UNIT_NAME, charset).trim());
            inputNames.add(inputName);
        }
        bus.postSticky(new InputNamesMessage(inputNames, group));
    }

    /**
     * Each output's state byte is at 513+i, so the answer needs at least 529 bytes. An output is
     * marked as existing only when its state is neither 0 nor 255.
     */
    private void readOutputNamesAndState(byte[] answer, int group) {
        List<OutputName> outputNames = new ArrayList<>();
        for(int i=0; i< NUMBER_OF_OUTPUT_NAMES; i++){
            String name = ByteUtils.toAscii(answer, 1+i*BYTES_PER_NAME, BYTES_PER_NAME, charset).trim();
            int state = ByteUtils.byteArrayToInt(answer, 512+1+i*ONE_BYTE, ONE_BYTE);
            outputNames.add(new OutputName(null, name, i+getGroupStartIndex(group), state, null));
            if(state != 0 && state != 255){
                // get(i) is the element just added, since the list index matches the loop counter.
                outputNames.get(i).setExists(true);
            }
        }
        bus.postSticky(new OutputNamesMessage(outputNames, group));
    }

    /**
     * Gives group times 16, the first number in that group; for example, THIRD_GROUP gives 32.
     * Input groups also use this, which works because inputs and outputs both have 16 per group.
     * Unknown groups give 0.
     */
    private int getGroupStartIndex(int group) {
        switch (group) {
            case FIRST_GROUP:
                return NUMBER_OF_OUTPUT_NAMES * FIRST_GROUP;
            case SECOND_GROUP:
                return NUMBER_OF_OUTPUT_NAMES * SECOND_GROUP;
            case THIRD_GROUP:
                return NUMBER_OF_OUTPUT_NAMES * THIRD_GROUP;
            case FOURTH_GROUP:
                return NUMBER_OF_OUTPUT_NAMES * FOURTH_GROUP;
        }
        return 0;
    }
}
