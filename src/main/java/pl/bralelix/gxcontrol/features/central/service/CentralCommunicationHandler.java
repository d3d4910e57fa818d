/*
 * Routes each response frame from the central to the handler for its command code. Each instance
 * creates one handler object per kind of command and reuses it for every frame; three of them
 * publish through the default EventBus. Before each dispatch it takes the current Controller from
 * the given CommandController and passes it, together with the raw response bytes, to the chosen
 * handler.
 */
package pl.bralelix.gxcontrol.features.central.service;

import io.noties.debug.Debug;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.CommandController;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.Controller;
import pl.bralelix.gxcontrol.features.central.service.handlers.BypassHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.CentralCommandHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.EventReadHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.EventTextHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.NameReadHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.OutsClrHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.SystemStateHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.TroubleClearHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.TroubleListHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.TroubleTextHandler;
import pl.bralelix.gxcontrol.features.central.service.handlers.UserCheckHandler;
import pl.bralelix.gxcontrol.util.HexUtils;

public class CentralCommunicationHandler {

    private final CentralCommandHandler bypassHandler = new BypassHandler();
    private final CentralCommandHandler eventTextHandler = new EventTextHandler(EventBus.getDefault());
    private final CentralCommandHandler eventReadHandler = new EventReadHandler();
    private final CentralCommandHandler troubleTextHandler = new TroubleTextHandler(EventBus.getDefault());
    private final CentralCommandHandler troubleClearHandler = new TroubleClearHandler();
    private final CentralCommandHandler troubleListHandler = new TroubleListHandler();
    private final CentralCommandHandler nameReadHandler = new NameReadHandler(EventBus.getDefault());
    private final CentralCommandHandler userCheckHandler = new UserCheckHandler();
    private final CentralCommandHandler outsClrHandler = new OutsClrHandler();
    /**
     * Declared with its concrete type, unlike the other handlers, but called through the same
     * handle(data, controller) form.
     */
    private final SystemStateHandler systemStateHandler = new SystemStateHandler();

    /**
     * Replaced on every response, so each handler gets the controller that is current for that
     * frame.
     */
    private Controller controller;

    /**
     * Package-private; the communication loop calls it with the frame's code and data, after
     * removing the awaited command of that code.
     */
    void handleCentralResponse(CommandController providedController, int commandCode, byte[] responseData) {
        final CentralCommandEnum command = CentralCommandEnum.fromInt(commandCode);
        Debug.d("Obtaining command from central: " + command.name() + ", Data: "
            + HexUtils.fromByteArray(responseData));
        this.controller = providedController.getController();
        // Paired enum values, such as SYSTEM_STATE and SYSTEM_STATE_ETHM_A, share one handler; a
        // command with no case here is logged and otherwise ignored.
        switch (command) {
            case SYSTEM_STATE:
            case SYSTEM_STATE_ETHM_A: {
                systemStateHandler.handle(responseData, controller);
                break;
            }
            case USER_CHECK: {
                userCheckHandler.handle(responseData, controller);
                break;
            }
            case TROUBLE_LIST: {
                troubleListHandler.handle(responseData, controller);
                break;
            }
            case NAME_READ:
            case NAME_READ_ETHM_A: {
                nameReadHandler.handle(responseData, controller);
                break;
            }
            case BYPASS:
            case BYPASS_ETHM_A: {
                bypassHandler.handle(responseData, controller);
                break;
            }
            case OUTS_CRTL:
            case OUTS_CRTL_ETHM_A: {
                outsClrHandler.handle(responseData, controller);
                break;
            }
            case TROUBLE_TEXT_READ: {
                troubleTextHandler.handle(responseData, controller);
                break;
            }
            case CLR_TROUBLE_MEM: {
                troubleClearHandler.handle(responseData, controller);
                break;
            }
            // Event reading and event text reading go to separate handlers, and only the text
            // handler was given the EventBus.
            case EVENT_READ: {
                eventReadHandler.handle(responseData, controller);
                break;
            }
            case EVENT_TEXT_READ: {
                eventTextHandler.handle(responseData, controller);
                break;
            }
        }
    }
}
