/*
 * Builds a CLR_TROUBLE_MEM command whose only payload is the password, since its data stays empty.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;

public class ClearTroubleCommandBuilder extends CentralCommand implements CentralCommandBuilder{

    private final CentralCommand clearTroubleCommand;

    public ClearTroubleCommandBuilder(){
        clearTroubleCommand = new CentralCommand();
    }

    /**
     * Returns the same held instance on each call, so a later clearTroubleMemory also changes
     * commands already returned. Without clearTroubleMemory, getBytes yields no bytes.
     */
    public CentralCommand build(){
        clearTroubleCommand.setType(CentralCommandEnum.CLR_TROUBLE_MEM.getType());
        return clearTroubleCommand;
    }

    public ClearTroubleCommandBuilder clearTroubleMemory(String password){
        clearTroubleCommand.setPlainPassword(password);
        return this;
    }

}
