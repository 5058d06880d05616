/*
 * The three choices for the G-code after slicing: keep it, select it, or print it.
 */
package fr.braratec.octodroid.api;

/**
 * What the server does with the G-code once a file is sliced.
 */
public enum Api$AfterSlicing
{
    NOTHING, SELECT, PRINT
}
