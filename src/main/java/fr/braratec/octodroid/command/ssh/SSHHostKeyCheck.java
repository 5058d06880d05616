/*
 * Host-key policy for the app's SSH sessions through JSch. It answers JSch's yes/no prompts so
 * that an unknown host's key is accepted and stored, while a changed key is rejected. It supplies
 * no password or passphrase, and silently drops messages. knownHosts gives the file in the app's
 * private storage where accepted keys are kept.
 */
package fr.braratec.octodroid.command.ssh;

import com.jcraft.jsch.UserInfo;

import fr.braratec.octodroid.Printoid;

import java.io.File;

/**
 * Host key check of the SSH clients ("StrictHostKeyChecking" set to "ask"): the key a server
 * shows on the first connection is trusted and kept in the app's known hosts file; a server that
 * later shows another key is refused.
 */
class SSHHostKeyCheck implements UserInfo {

    /**
     * @return the known hosts file of the app.
     */
    static String knownHosts() {
        // The file sits in the app's private files directory and is named "known_hosts"; it is
        // created there when the first key is accepted.
        return new File(Printoid.get().getFilesDir(), "known_hosts").getPath();
    }

    /**
     * JSch asks here whether to trust an unknown host, to create the known hosts file, or to
     * replace a changed key: only the last is refused.
     */
    @Override
    public boolean promptYesNo(String message) {
        // Matching is by prefix of JSch's warning text, so any other question, such as adding a
        // new host or creating the file, is answered yes.
        return !message.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED");
    }

    @Override
    public String getPassphrase() {
        // No passphrase or password is offered through this object, and the two prompts below
        // decline.
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean promptPassword(String message) {
        return false;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    /**
     * Informational messages from JSch are dropped.
     */
    @Override
    public void showMessage(String message) {
    }
}
