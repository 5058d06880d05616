/*
 * Callbacks get back the command that was sent, with either its output or an error message.
 */
package fr.braratec.octodroid.command.ssh;

/**
 * Defines interface for returning the shell command result to a listener.
 */
public interface SSHCommandListener {
    void onCommandSent(String command, String response);
    void onCommandError(String command, String message);
}
