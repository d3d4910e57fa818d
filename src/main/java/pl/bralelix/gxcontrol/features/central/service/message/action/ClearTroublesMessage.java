/*
 * Empty class with no fields; an instance carries nothing beyond its type.
 */
package pl.bralelix.gxcontrol.features.central.service.message.action;

public class ClearTroublesMessage {
}
