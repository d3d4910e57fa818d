package pl.bralelix.gxcontrol.features.central.service.message.action;

import pl.bralelix.gxcontrol.features.central.fragment.InputsFragmentPresenter;

/**
 * Wiadomosc wysylana z fragmentu do serwisu by pobral z nim kontakt
 */

public class InputControlMessage {
    //potwierdzenie ze uzytkownik chce sterowac stanem strefy/strefami czy partycja/mi
    private final byte[] bitInputList;

    private final InputsFragmentPresenter.InputMode armMode;

    /**
     * The byte array is shared with the caller, not copied, so changing it after sending changes
     * what the receiver reads.
     */
    public InputControlMessage(byte[] bitInputList, InputsFragmentPresenter.InputMode armMode) {
        this.bitInputList = bitInputList;
        this.armMode = armMode;
    }

    public InputsFragmentPresenter.InputMode getArmMode() {
        return armMode;
    }

    /**
     * Returns the same array instance; writes through it are seen by every holder of this message.
     */
    public byte[] getBitInputList() {
        return bitInputList;
    }
}
