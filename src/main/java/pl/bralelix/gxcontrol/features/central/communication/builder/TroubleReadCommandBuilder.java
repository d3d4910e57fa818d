/*
 * Builds the TROUBLE_LIST command, whose data is set by readTroubleList.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class TroubleReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private final CentralCommand troubleReadCommand;

    public TroubleReadCommandBuilder(){
        troubleReadCommand = new CentralCommand();
    }

    public CentralCommand build(){
        troubleReadCommand.setType(CentralCommandEnum.TROUBLE_LIST.getType());
        return troubleReadCommand;
    }

    public TroubleReadCommandBuilder readTroubleList(String password){
        // Uses ByteUtils.intToByteArray(12) as the data, as is. No password is stored in the
        // command, so getBytes sends these bytes with no prefix, even though the type is in the
        // password list.
        troubleReadCommand.setData(ByteUtils.intToByteArray(12));
        return this;
    }

}
