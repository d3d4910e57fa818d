/*
 * Pairs a byte array with an OutputsFragmentPresenter.OutputMode value, both fixed at construction
 * and returned as stored.
 */
package pl.bralelix.gxcontrol.features.central.service.message.action;

import pl.bralelix.gxcontrol.features.central.fragment.OutputsFragmentPresenter;

public class OutputControlMessage {

    /**
     * The array reference is kept as given, so later changes the caller makes to its bytes show
     * through getBitOutputList().
     */
    private final byte[] bitOutputList;

    private final OutputsFragmentPresenter.OutputMode armMode;

    public OutputControlMessage(byte[] bitOutputList, OutputsFragmentPresenter.OutputMode armMode) {
        this.bitOutputList = bitOutputList;
        this.armMode = armMode;
    }

    public OutputsFragmentPresenter.OutputMode getArmMode() {
        return armMode;
    }

    public byte[] getBitOutputList() {
        return bitOutputList;
    }
}
