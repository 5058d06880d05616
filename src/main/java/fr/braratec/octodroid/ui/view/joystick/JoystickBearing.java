/*
 * Four distance rings ordered from the centre outward, FIRST being innermost.
 */
package fr.braratec.octodroid.ui.view.joystick;

/**
 * Distance ring of the joystick, from the centre outwards (see AxisControlTool.computeMove).
 */
public enum JoystickBearing
{
    FIRST,
    SECOND,
    THIRD,
    FOURTH
}
