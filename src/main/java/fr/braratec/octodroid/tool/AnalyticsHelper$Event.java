/*
 * Event names, each stored under the key event in the analytics hit.
 */
package fr.braratec.octodroid.tool;

/**
 * Analytics events.
 */
public enum AnalyticsHelper$Event
{
    COMMAND("command"), UI_ACTION("ui_action");

    public final String value;

    AnalyticsHelper$Event(String value)
    {
        this.value = value;
    }
}
