/*
 * Builds the controller-specific input control command. The password goes into the held command at
 * construction. The builder's own inherited data array holds two blocks of blockLength bytes:
 * unlock at offset 0 and lock-permanent at offset blockLength. build copies the type from the
 * controller and hands over that same array.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import java.util.Arrays;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.CommandController;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;

public class InputControlCommandBuilder extends CentralCommand implements CentralCommandBuilder{

    /**
     * Set by the constructor from this builder's controller's block length.
     */
    private final int UNLOCK_MODE;
    private final int LOCKPERM_MODE;

    private final CentralCommand inputControlCommand;
    private final Controller controller;
    private final int blockLength;

    public InputControlCommandBuilder(String password, CommandController controllerData){
        inputControlCommand = new CentralCommand();
        inputControlCommand.setPlainPassword(password);
        controller = controllerData.getController();
        blockLength = controller.getInputControlBlockLength();
        UNLOCK_MODE = 0;
        LOCKPERM_MODE = 0 + blockLength;
        // Sized by the controller; the array needs at least twice blockLength bytes, or
        // lockPermInputs throws.
        byte[] commandData = new byte[controller.getInputControlCommandLength()];
        Arrays.fill(commandData, (byte) 0);
        setData(commandData);
    }

    public CentralCommand build(){
        inputControlCommand.setType(controller.getInputControlCommand());
        inputControlCommand.setData(getData());
        return inputControlCommand;
    }

    public InputControlCommandBuilder unlockInputs(byte[] idList){
        setInputToChangeList(idList, UNLOCK_MODE);
        return this;
    }

    public InputControlCommandBuilder lockPermInputs(byte[] idList){
        setInputToChangeList(idList, LOCKPERM_MODE);
        return this;
    }

    /**
     * Copies exactly blockLength ids into the chosen block; for example, blockLength 4 with
     * LOCKPERM_MODE writes bytes 4–7. A shorter idList throws ArrayIndexOutOfBoundsException, and
     * a repeated call overwrites the block.
     */
    private void setInputToChangeList(byte[] idList, int inputMode){
        for(int i = 0; i < blockLength; i++){
            getData()[inputMode + i] = idList[i];
        }
    }
}
