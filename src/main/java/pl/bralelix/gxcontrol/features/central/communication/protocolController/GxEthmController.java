/*
 * Same Controller contract as GxController but for the larger device described below, with
 * separate command codes for name read, system state, output control and bypass. Its blocks,
 * lengths and system-state offsets are all larger. Like GxController, it holds only constants and
 * its getters return them unchanged.
 */
package pl.bralelix.gxcontrol.features.central.communication.protocolController;

/**
 * Layout for 64 inputs and 64 outputs.
 */
public class GxEthmController implements Controller {
    private final static int NUMBER_OF_INPUTS = 64;
    private final static int NUMBER_OF_OUTPUT = 64;
    /**
     * NAME_READ, SYSTEM_STATE, OUTS_CRTL and BYPASS are each GxController's code plus 160 (1→161,
     * 2→162, 9→169, 8→168). The other command codes match GxController exactly.
     */
    private final static int NAME_READ = 161;
    private final static int SYSTEM_STATE = 162;
    private final static int USER_CHECK = 3;
    private final static int EVENT_READ = 4;
    private final static int TROUBLE_LIST = 6;
    private final static int OUTS_CRTL = 169;
    private final static int BYPASS = 168;
    private final static int CLR_TROUBLE_MEM = 10;
    private final static int EVENT_TEXT_READ = 5;
    private final static int TROUBLE_TEXT_READ = 11;

    /**
     * Name reads take 2 bytes here versus 1 in GxController. USER_CHECK and EVENT_READ lengths
     * drop to 1, from 16 and 3 there.
     */
    private final static int NAME_READ_COMMAND_LENGTH = 2;
    private final static int SYSTEM_STATE_COMMAND_LENGTH = 0;
    private final static int USER_CHECK_COMMAND_LENGTH = 1;
    private final static int EVENT_READ_COMMAND_LENGTH = 1;

    private final static int EVENT_TEXT_READ_COMMAND_LENGTH = 1;

    private final static int TROUBLE_LIST_COMMAND_LENGTH = 1;
    /**
     * Output control and bypass commands grow to 24 and 20 bytes. Both blocks are 64 / 8 = 8
     * bytes.
     */
    private static final int OUTS_CRTL_COMMAND_LENGTH = 24;
    private static final int BYPASS_COMMAND_LENGTH = 20;
    private static final int CLR_TROUBLE_MEM_COMMAND_LENGTH = 1;
    private static final int TROUBLE_TEXT_READ_COMMAND_LENGTH = 1;
    private static final int OUTS_CRTL_BLOCK_LENGTH = 8;
    private static final int BYPASS_BLOCK_LENGTH = 8;
    /**
     * Name-read blocks are 4 for both inputs and outputs, whereas GxController uses 2 and 1.
     */
    private static final int INPUT_NAME_READ_BLOCK_SIZE = 4;
    private static final int OUTPUT_NAME_READ_BLOCK_SIZE = 4;

    /**
     * The eight output-state bytes (64 outputs) end just before the first-event index at 47.
     */
    private static final int SYSTEM_STATE_OUTPUTS_STATE_START_BYTE_INDEX = 39;
    /**
     * The first event at 47 leaves 2 bytes before analog inputs at 49, the same gap as
     * GxController's 25 to 27.
     */
    private static final int SYSTEM_STATE_FIRST_EVENT_INDEX = 47;
    private static final int SYSTEM_STATE_ANALOG_INPUT_START_INDEX = 49;
    /**
     * 305 - 49 = 256 bytes lie between analog start and CRC start, twice GxController's 128.
     */
    private static final int SYSTEM_STATE_CRC_START_INDEX = 305;


    @Override
    public int getInputsNumber() {
        return NUMBER_OF_INPUTS;
    }

    @Override
    public int getOutputNumber() {
        return NUMBER_OF_OUTPUT;
    }

    @Override
    public int getNameReadCommand() {

        return NAME_READ;
    }

    @Override
    public int getNameReadCommandLength() {
        return NAME_READ_COMMAND_LENGTH;
    }

    @Override
    public int getOutputControlCommand() {
        return OUTS_CRTL;
    }

    @Override
    public int getOutputControlCommandLength() {
        return OUTS_CRTL_COMMAND_LENGTH;
    }

    @Override
    public int getInputControlCommand() {
        return BYPASS;
    }

    @Override
    public int getInputControlCommandLength() {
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

    @Override
    public int getSystemStateOutputsStateStartByteIndex() {
        return SYSTEM_STATE_OUTPUTS_STATE_START_BYTE_INDEX;
    }

    @Override
    public int getSystemStateFirstEventIndex() {
        return SYSTEM_STATE_FIRST_EVENT_INDEX;
    }

    @Override
    public int getSystemStateAnalogInputStartIndex() {
        return SYSTEM_STATE_ANALOG_INPUT_START_INDEX;
    }

    @Override
    public int getSystemStateCrcStartIndex() {
        return SYSTEM_STATE_CRC_START_INDEX;
    }
}
