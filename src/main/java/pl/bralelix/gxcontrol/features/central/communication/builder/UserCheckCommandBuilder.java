/*
 * Builds the USER_CHECK command, carrying a phone number encoded by
 * CentralCommand.getPhoneNumberAsBytes.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;

public class UserCheckCommandBuilder extends CentralCommand implements CentralCommandBuilder{

    private final CentralCommand userCheckCommand;

    public UserCheckCommandBuilder(){
        userCheckCommand = new CentralCommand();
    }

    public CentralCommand build(){
        userCheckCommand.setType(CentralCommandEnum.USER_CHECK.getType());
        return userCheckCommand;
    }

    public UserCheckCommandBuilder readUserPrivilege(String phoneNumber){
        // Calls the inherited encoder on this builder, which reads no builder state. With no
        // password set, getBytes sends the encoded number alone.
        userCheckCommand.setData(getPhoneNumberAsBytes(phoneNumber));
        return this;
    }

}
