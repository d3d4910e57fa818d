/*
 * Carries one User reference, fixed at construction and returned unchanged by the getter.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

import pl.bralelix.gxcontrol.features.central.model.User;

public class UserMessage {

    private final User user;

    public UserMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

}
