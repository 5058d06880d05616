/*
 * Four push directions shared by the XY and Z joystick pads.
 */
package fr.braratec.octodroid.ui.view.joystick;

/**
 * Direction pushed on the joystick.
 */
public enum JoystickDirection
{
    LEFT,
    RIGHT,
    UP,
    DOWN
}
