/*
 * Receives joystick pushes: XY pad and Z pad pushes come through separate methods, each with a
 * direction and a distance ring.
 */
package fr.braratec.octodroid.ui.view.joystick;

import android.support.annotation.NonNull;

/**
 * Callback of the joystick: one call per push on the XY pad or on the Z pad.
 */
public interface OnJoystickActionListener
{
    void onJoystickXYAction(@NonNull JoystickDirection direction, @NonNull JoystickBearing bearing);

    void onJoystickZAction(@NonNull JoystickDirection direction, @NonNull JoystickBearing bearing);
}
