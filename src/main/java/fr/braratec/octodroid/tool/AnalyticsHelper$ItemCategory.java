/*
 * Item categories, whose value becomes the key holding the item in the hit.
 */
package fr.braratec.octodroid.tool;

/**
 * Categories of the items of an analytics event.
 */
public enum AnalyticsHelper$ItemCategory
{
    TYPE("type"), BUTTON_CLICKED("button_clicked");

    public final String value;

    AnalyticsHelper$ItemCategory(String value)
    {
        this.value = value;
    }
}
