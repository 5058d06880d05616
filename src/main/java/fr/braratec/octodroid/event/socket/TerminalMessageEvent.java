/*
 * Carries one terminal message text in a public field that the constructor fills unchanged.
 */
package fr.braratec.octodroid.event.socket;

import android.support.annotation.NonNull;

public class TerminalMessageEvent {

    @NonNull
    public String message;

    public TerminalMessageEvent(@NonNull String message) {
        this.message = message;
    }
}
