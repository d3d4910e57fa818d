/*
 * Builds an EVENT_TEXT_READ command that lists the requested event text numbers as its data.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import java.util.List;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class EventTextReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private final CentralCommand eventTextReadCommand;

    public EventTextReadCommandBuilder(){
        eventTextReadCommand = new CentralCommand();
    }

    public CentralCommand build(){
        eventTextReadCommand.setType(CentralCommandEnum.EVENT_TEXT_READ.getType());
        return eventTextReadCommand;
    }

    public EventTextReadCommandBuilder readEventTexts(List<Integer> eventTextNumbers){
        // Two bytes per number, in list order, each from ByteUtils.intToByteArray(n, 2). For
        // example, three numbers give six bytes and an empty list gives empty data. A null element
        // fails on unboxing.
        byte[] data = new byte[eventTextNumbers.size()*2];
        for(int i = 0; i<eventTextNumbers.size(); i++){
            System.arraycopy(
                    ByteUtils.intToByteArray(eventTextNumbers.get(i),2),
                    0, data, i*2 , 2
            );
        }
        eventTextReadCommand.setData(data);
        return this;
    }

}
