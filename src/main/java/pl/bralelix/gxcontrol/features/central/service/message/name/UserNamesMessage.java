/*
 * Holds a list of Name objects given to the constructor and returns that same reference through
 * the getter.
 */
package pl.bralelix.gxcontrol.features.central.service.message.name;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Name;

/**
 * Kontener na uzytkownikow
 */
public class UserNamesMessage {

    /**
     * Replaced by the constructor argument, so the empty default is never seen; the list is
     * shared, not copied.
     */
    private List<Name> userComponents = new ArrayList<>();

    public UserNamesMessage(List<Name> userComponents) {
        this.userComponents = userComponents;
    }

    public List<Name> getUserComponents() {
        return userComponents;
    }
}
