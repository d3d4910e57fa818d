/*
 * Declares an empty message type with no fields or methods.
 */
package pl.bralelix.gxcontrol.features.main.service.message;

public class ServerConnectionMessage {
}
