/*
 * Content types whose value is used as a key in the analytics hit map.
 */
package fr.braratec.octodroid.tool;

/**
 * Kinds of content attached to an analytics event.
 */
public enum AnalyticsHelper$ContentType
{
    VALUE("value");

    public final String value;

    AnalyticsHelper$ContentType(String value)
    {
        this.value = value;
    }
}
