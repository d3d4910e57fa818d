/*
 * Contract for turning one raw answer frame from the central into events, given the active
 * protocol Controller.
 */
package pl.bralelix.gxcontrol.features.central.service.handlers;

import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;

public interface CentralCommandHandler {

    void handle(byte[] answer, Controller controller);

}
