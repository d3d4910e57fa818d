/*
 * Builds a TROUBLE_TEXT_READ command whose data is the caller's list of trouble types.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;

public class TroubleTextReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private final CentralCommand troubleTextReadCommand;

    public TroubleTextReadCommandBuilder(){
        troubleTextReadCommand = new CentralCommand();
    }

    public CentralCommand build(){
        troubleTextReadCommand.setType(CentralCommandEnum.TROUBLE_TEXT_READ.getType());
        return troubleTextReadCommand;
    }

    public TroubleTextReadCommandBuilder readTroubleText(byte[] troubleTypes){
        // The array is stored, not copied, so later edits by the caller reach the command; null
        // throws IllegalArgumentException from setData.
        troubleTextReadCommand.setData(troubleTypes);
        return this;
    }
}
