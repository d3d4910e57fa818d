/*
 * Common contract for the builders: build returns the finished CentralCommand.
 */
package pl.bralelix.gxcontrol.features.central.communication.builder;

import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;

interface CentralCommandBuilder {

    public CentralCommand build();

}
