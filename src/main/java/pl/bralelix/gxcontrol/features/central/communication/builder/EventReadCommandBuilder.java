/*
 * Builds an EVENT_READ command whose three data bytes readEvents computes from two event numbers.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class EventReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private final CentralCommand eventReadCommand;

    public EventReadCommandBuilder(){
        eventReadCommand = new CentralCommand();
    }

    public CentralCommand build(){
        eventReadCommand.setType(CentralCommandEnum.EVENT_READ.getType());
        return eventReadCommand;
    }

    public EventReadCommandBuilder readEvents(int nextEvent, int currentEvent){
        // Example: nextEvent 10 and currentEvent 3 give firstEvent 7 and a last byte of 3.
        // nextEvent 2 and currentEvent 5 give firstEvent 0 and keep 2. The last byte holds the low
        // 8 bits of nextEvent.
        int firstEvent = nextEvent - currentEvent;
        if(firstEvent < 0){
            firstEvent = 0;
        }
        else{
            nextEvent = currentEvent;
        }
        byte[] firstEventBytes = ByteUtils.intToByteArray(firstEvent);
        eventReadCommand.setData(new byte[] {firstEventBytes[2],firstEventBytes[3], (byte)nextEvent});
        return this;
    }

}
