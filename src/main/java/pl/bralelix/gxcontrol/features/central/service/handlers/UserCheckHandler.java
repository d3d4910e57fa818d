/*
 * Reads the user name number from the first byte of a reply and stores it in a new User. The User
 * is posted, wrapped in a UserMessage, as a sticky event, so subscribers that register later still
 * get the latest user.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.service.message.UserMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class UserCheckHandler implements CentralCommandHandler {

    private static final int USER_NAME_NUMBER_BYTE_INDEX = 0;
    private static final int BYTES_PER_USER_NAME_NUMBER = 1;

    /**
     * The constructor never sets this; write fills it with the default bus on the first post and
     * reuses it afterwards.
     */
    private EventBus bus;

    public UserCheckHandler() {

    }

    @Override
    public void handle(byte[] response, Controller controller) {
        User user = new User();
        user.setUserNameNumber(readUserNameNumber(response));

        write(new UserMessage(user));
    }

    private Integer readUserNameNumber(byte[] response) {
        return ByteUtils.byteArrayToInt(response, USER_NAME_NUMBER_BYTE_INDEX, BYTES_PER_USER_NAME_NUMBER);
    }

    private void write(Object object) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }

        bus.postSticky(object);
    }
}
