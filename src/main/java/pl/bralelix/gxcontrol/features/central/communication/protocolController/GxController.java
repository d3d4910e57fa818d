/*
 * Fixed protocol numbers for the GX command set: a device with 32 inputs and 16 outputs, the codes
 * and payload lengths for name reading, output control and bypass (returned as the input-control
 * command), and byte offsets into the system-state reply. Every value is a compile-time constant,
 * so an instance holds no state of its own. The getters only expose these constants through
 * Controller.
 */
package pl.bralelix.gxcontrol.features.central.communication.protocolController;

public class GxController implements Controller {
    /**
     * These counts line up with the block sizes below: 32 / 8 = 4 matches the bypass block and 16
     * / 8 = 2 matches the output-control block.
     */
    private final static int NUMBER_OF_INPUTS = 32;
    private final static int NUMBER_OF_OUTPUT = 16;
    private final static int NAME_READ = 1;
    private final static int SYSTEM_STATE = 2;
    private final static int USER_CHECK = 3;
    private final static int EVENT_READ = 4;
    private final static int TROUBLE_LIST = 6;
    private final static int OUTS_CRTL = 9;
    private final static int BYPASS = 8;
    private final static int CLR_TROUBLE_MEM = 10;
    private final static int EVENT_TEXT_READ = 5;
    private final static int TROUBLE_TEXT_READ = 11;

    private final static int NAME_READ_COMMAND_LENGTH = 1;
    private final static int SYSTEM_STATE_COMMAND_LENGTH = 0;
    private final static int USER_CHECK_COMMAND_LENGTH = 16;
    private final static int EVENT_READ_COMMAND_LENGTH = 3;
    private final static int TROUBLE_LIST_COMMAND_LENGTH = 1;
    private static final int OUTS_CRTL_COMMAND_LENGTH = 6;
    private static final int BYPASS_COMMAND_LENGTH = 12;
    private static final int CLR_TROUBLE_MEM_COMMAND_LENGTH = 1;
    private static final int TROUBLE_TEXT_READ_COMMAND_LENGTH = 1;

    private static final int OUTS_CRTL_BLOCK_LENGTH = 2;
    private static final int BYPASS_BLOCK_LENGTH = 4;
    private static final int INPUT_NAME_READ_BLOCK_SIZE = 2;
    private static final int OUTPUT_NAME_READ_BLOCK_SIZE = 1;

    /**
     * The output-state bytes start at 23 and take 16 / 8 = 2 bytes, which ends them right before
     * the first event at 25. Analog inputs start 2 bytes later, at 27, and 155 - 27 = 128 bytes
     * lie between analog start and CRC start.
     */
    private static final int SYSTEM_STATE_OUTPUTS_STATE_START_BYTE_INDEX = 23;
    private static final int SYSTEM_STATE_FIRST_EVENT_INDEX = 25;
    private static final int SYSTEM_STATE_ANALOG_INPUT_START_INDEX = 27;
    private static final int SYSTEM_STATE_CRC_START_INDEX = 155;

    @Override
    public int getInputsNumber(){
        return NUMBER_OF_INPUTS;
    }
    @Override
    public int getOutputNumber(){
        return NUMBER_OF_OUTPUT;
    }
    @Override
    public int getNameReadCommand(){

        return NAME_READ;
    }
    @Override
    public int getNameReadCommandLength(){
        return NAME_READ_COMMAND_LENGTH;
    }
    @Override
    public int getOutputControlCommand(){
        return OUTS_CRTL;
    }
    @Override
    public int getOutputControlCommandLength(){
        return OUTS_CRTL_COMMAND_LENGTH;
    }
    @Override
    public int getInputControlCommand(){
        return BYPASS;
    }
    @Override
    public int getInputControlCommandLength(){
        return BYPASS_COMMAND_LENGTH;
    }
    @Override
    public int getInputControlBlockLength() {
        return BYPASS_BLOCK_LENGTH;
    }
    @Override
    public int getOutputControlBlockLength() {
        return OUTS_CRTL_BLOCK_LENGTH;
    }
    @Override
    public int getInputNameReadBlockLength() {
        return INPUT_NAME_READ_BLOCK_SIZE;
    }
    @Override
    public int getOutputNameReadBlockLength() {
        return OUTPUT_NAME_READ_BLOCK_SIZE;
    }

    public int getSystemStateOutputsStateStartByteIndex(){return SYSTEM_STATE_OUTPUTS_STATE_START_BYTE_INDEX;}
    public int getSystemStateFirstEventIndex(){return SYSTEM_STATE_FIRST_EVENT_INDEX;}
    public int getSystemStateAnalogInputStartIndex(){return SYSTEM_STATE_ANALOG_INPUT_START_INDEX;}
    public int getSystemStateCrcStartIndex(){return SYSTEM_STATE_CRC_START_INDEX;}

}
