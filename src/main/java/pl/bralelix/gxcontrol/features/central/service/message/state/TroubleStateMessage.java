package pl.bralelix.gxcontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.gxcontrol.database.domain.TroubleState;

/**
 * Wiadomosc niosaca informacje o wszystkich jak i nie aktualnych troublach
 */
public class TroubleStateMessage {

    private final List<TroubleState> troubles;

    /**
     * The list reference is final but its contents stay changeable by whoever holds it.
     */
    public TroubleStateMessage(List<TroubleState> troubles) {
        this.troubles = troubles;
    }

    public List<TroubleState> getTroubles() {
        return troubles;
    }
}
