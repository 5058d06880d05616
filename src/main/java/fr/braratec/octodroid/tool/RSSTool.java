/*
 * Creating it does nothing: the constructor ignores the activity, keeps no state and starts no
 * work.
 */
package fr.braratec.octodroid.tool;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * The news helper the home screen creates. This edition has no news feed to read: the drawer's
 * footer keeps its text.
 */
public class RSSTool
{
    public RSSTool(@NonNull final Activity activity)
    {
    }
}
