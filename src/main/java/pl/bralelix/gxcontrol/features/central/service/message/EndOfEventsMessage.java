/*
 * Empty class with no fields or methods; an instance carries nothing beyond its type.
 */
package pl.bralelix.gxcontrol.features.central.service.message;

public class EndOfEventsMessage {

}
