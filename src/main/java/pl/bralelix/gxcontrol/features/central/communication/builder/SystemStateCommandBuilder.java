/*
 * Builds the SYSTEM_STATE command, which carries no data and, because its type needs no password,
 * no prefix.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;

public class SystemStateCommandBuilder extends CentralCommand implements CentralCommandBuilder{

    private final CentralCommand systemStateCommand;

    public SystemStateCommandBuilder(){
        systemStateCommand = new CentralCommand();
    }

    public CentralCommand build(){
        systemStateCommand.setType(CentralCommandEnum.SYSTEM_STATE.getType());
        // Resets the data to empty on each build, so getBytes yields zero bytes.
        systemStateCommand.setData(new byte[]{});
        return systemStateCommand;
    }

}
