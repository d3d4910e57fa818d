package pl.bralelix.gxcontrol.features.central.service.manager.abs;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.service.message.UserMessage;

/**
 * Base of the managers that turn the central's messages into data for the presenters.
 */
public abstract class DataManager {

    protected boolean namesReceived;
    protected boolean statesReceived;

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted sticky, since the fragments may come after the data; sent only once both the names
     * and the states are known.
     */
    protected void sendDataToPresenter(Object message) {
        if (namesReceived && statesReceived) {
            EventBus.getDefault().postSticky(message);
        }
    }

    /**
     * The user from the answer to the user check, or null before it came.
     */
    protected User getUser() {
        UserMessage userMessage = EventBus.getDefault().getStickyEvent(UserMessage.class);
        return userMessage == null ? null : userMessage.getUser();
    }
}
