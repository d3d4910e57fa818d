/*
 * Contract for a device protocol layout: input and output counts, command codes, command and block
 * lengths, and byte offsets into a system-state frame, so callers can build and parse frames
 * without hard-coding one device's numbers.
 */
package pl.bralelix.gxcontrol.features.central.communication.protocolController;

public interface  Controller {
    int getInputsNumber();
    int getOutputNumber();
    int getNameReadCommand();
    int getNameReadCommandLength();
    int getOutputControlCommand();
    int getOutputControlCommandLength();
    int getInputControlCommand();
    int getInputControlCommandLength();
    int getInputControlBlockLength();
    int getOutputControlBlockLength();
    int getInputNameReadBlockLength();
    int getOutputNameReadBlockLength();
    int getSystemStateOutputsStateStartByteIndex();
    int getSystemStateFirstEventIndex();
    int getSystemStateAnalogInputStartIndex();
    int getSystemStateCrcStartIndex();
}
