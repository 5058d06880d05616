/*
 * Event that carries one int error code for a disconnection.
 */
package fr.braratec.octodroid.event.software;

public class OctoPrintDisconnectedEvent {

    public int error;

    public OctoPrintDisconnectedEvent( int error ) {
        this.error = error;
    }
}
