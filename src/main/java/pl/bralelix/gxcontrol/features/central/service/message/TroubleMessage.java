/*
 * Carries the Trouble list supplied at construction; the field is final, but the list is shared
 * with the caller, so its contents can still change.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.gxcontrol.features.central.model.Trouble;

/**
 * Wiadomosc z aktualnymi troubles
 */

public class TroubleMessage {

    private final List<Trouble> troubles;

    public TroubleMessage(List<Trouble> troubles) {
        this.troubles = troubles;
    }

    public List<Trouble> getTroubles() {
        return troubles;
    }
}
