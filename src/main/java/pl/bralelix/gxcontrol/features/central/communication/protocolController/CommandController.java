/*
 * Chooses the Controller layout for a module type once, at construction, and hands that same
 * instance out through getController; each listed case falls through to default, which creates a
 * GxController.
 */
package pl.bralelix.gxcontrol.features.central.communication.protocolController;

import pl.bralelix.gxcontrol.database.domain.Version;

public  class CommandController {
    final Version.ModuleType moduleType;
    Controller controller;

    public CommandController(Version.ModuleType moduleType) {
        this.moduleType = moduleType;
        // Switching on a null moduleType throws NullPointerException, so a constructed instance
        // never holds a null controller.
        getCommandSet(moduleType);
    }

    private void getCommandSet(Version.ModuleType moduleType) {
        // Every module type currently uses the GX command set
        switch (moduleType) {
            case GPRS_A:
            case GSM_X:
            case ETHM_A:
            case GPRS_A_LTE:
            case GSM_X_LTE:
            default:
                controller = new GxController();
                break;
        }
    }

    public Controller getController() {
        return controller;
    }
}
