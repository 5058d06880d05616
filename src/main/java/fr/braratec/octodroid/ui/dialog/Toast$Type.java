/*
 * Picks the toast icon: INFO none, CHECK a check mark, ERROR an alert sign.
 */
package fr.braratec.octodroid.ui.dialog;

/**
 * Kind of a toast message: it decides the icon shown next to the text.
 */
public enum Toast$Type
{
    INFO, CHECK, ERROR
}
