/*
 * Kinds of command; CommandTool chooses its send path from this value.
 */
package fr.braratec.octodroid.command;

public enum Command$Type {
    SSH,
    GCODE,
    SYSTEM,
    CURL
}
