/*
 * Builds the controller-specific output control command. The password is stored in the held
 * command at construction. The builder's inherited data array holds an arm block at offset 0 and a
 * disarm block at offset blockLength.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import java.util.Arrays;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.CommandController;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;

public class OutputControlCommandBuilder extends CentralCommand implements CentralCommandBuilder{

    /**
     * Set by the constructor from this builder's controller's block length.
     */
    private final int ARM_MODE;
    private final int DISARM_MODE;

    private final CentralCommand outputControlCommand;
    private final Controller controller;
    private final int blockLength;

    public OutputControlCommandBuilder(String password, CommandController controllerData){
        outputControlCommand = new CentralCommand();
        outputControlCommand.setPlainPassword(password);
        controller = controllerData.getController();
        blockLength = controller.getOutputControlBlockLength();
        ARM_MODE = 0;
        DISARM_MODE = 0 + blockLength;
        // Needs at least twice blockLength bytes, or disarmOutputs runs past the end and throws.
        byte[] commandData = new byte[controller.getOutputControlCommandLength()];
        Arrays.fill(commandData, (byte) 0);
        setData(commandData);
    }

    public CentralCommand build(){
        outputControlCommand.setType(controller.getOutputControlCommand());
        // The command receives this builder's own array, so later arm or disarm calls still change
        // it.
        outputControlCommand.setData(getData());
        return outputControlCommand;
    }

    public OutputControlCommandBuilder armOutputs(byte[] idList){
        for(int i = 0; i < blockLength; i++){
            getData()[ARM_MODE + i] = idList[i];
        }
        return this;
    }

    public OutputControlCommandBuilder disarmOutputs(byte[] idList){
        // Example: blockLength 4 writes idList[0..3] into bytes 4–7; an idList shorter than
        // blockLength throws.
        for(int i = 0; i < blockLength; i++){
            getData()[DISARM_MODE + i] = idList[i];
        }
        return this;
    }
}
