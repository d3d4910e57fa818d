/*
 * Builds the controller's name-read command from bit flags. Each read method ORs its bits into the
 * data, so calls combine. build makes a new command on each call, around the same data array.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import java.util.Arrays;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.CommandController;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;

public class NameReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private static final int FIRST_GROUP = 0;
    private static final int SECOND_GROUP = 1;

    private final Controller controller;
    private final byte[] data;

    public NameReadCommandBuilder(CommandController controllerData){
        this.controller = controllerData.getController();
        data = new byte[controller.getNameReadCommandLength()];
        Arrays.fill(data, (byte) 0);
    }

    public CentralCommand build(){
        CentralCommand nameReadCommand = new CentralCommand();
        nameReadCommand.setType(controller.getNameReadCommand());
        // If no read method was called, the first byte is 0 and the command goes out with empty
        // data.
        if(data[0] != 0){
            nameReadCommand.setData(data);
        }
        return nameReadCommand;
    }

    public NameReadCommandBuilder readUserNames(){
        data[0] = (byte) (data[0] | 1);
        return this;
    }

    public NameReadCommandBuilder readInputs(){
        // Example: after readUserNames, this gives a first byte of 1 | 6 = 7. The second byte is
        // set only when the controller's length exceeds one.
        data[0] = (byte) (data[0] | 6);
        if(data.length > 1) data[1] = (byte) (data[1] | 3);
        return this;
    }

    public NameReadCommandBuilder readOutputs(){
        data[0] = (byte) (data[0] | 24);
        if(data.length > 1) data[1] = (byte) (data[1] | 12);
        return this;
    }
}
