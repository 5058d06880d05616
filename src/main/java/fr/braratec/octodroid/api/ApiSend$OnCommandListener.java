/*
 * Callback pair through which a sender of a command reports either success or the failing status
 * code.
 */
package fr.braratec.octodroid.api;

/**
 * Outcome of an asynchronous command (e.g. a folder creation), reported on the UI thread.
 */
public interface ApiSend$OnCommandListener
{
    void onCommandSent();

    /**
     * Receives the status of the failed command; its meaning and range are whatever the sender
     * passes.
     */
    void onCommandError(int status);
}
