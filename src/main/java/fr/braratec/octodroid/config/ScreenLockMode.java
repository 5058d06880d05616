/*
 * Answers whether critical commands may be sent by reading the stored boolean setting
 * "screen-locked", where a setting that was never stored counts as unlocked.
 */
package fr.braratec.octodroid.config;

import android.app.Activity;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.tool.data.PreferencesManager;

/**
 * Screen lock mode: while the screen locker is on (settings key "screen-locked", set by the home
 * screen's locker), critical commands must not be sent.
 */
public final class ScreenLockMode {

    /**
     * Only a static check is offered, so no instance is made.
     */
    private ScreenLockMode() {
    }

    /**
     * @return false while the screen is locked, true otherwise.
     */
    public static boolean canSendCriticalCommands(@NonNull final Activity activity) {
        return !PreferencesManager.getSettings(activity).getBoolean("screen-locked", false);
    }
}
