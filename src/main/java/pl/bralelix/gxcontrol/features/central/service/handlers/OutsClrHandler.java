/*
 * Command handler that ignores its answer and controller, so these replies produce no events.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;

public class OutsClrHandler implements CentralCommandHandler {
    @Override
    public void handle(byte[] answer, Controller controller) {

    }
}
