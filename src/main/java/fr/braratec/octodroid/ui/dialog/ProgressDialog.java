/*
 * Shows an indeterminate, non-cancelable progress dialog through a single factory method.
 */
package fr.braratec.octodroid.ui.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Indeterminate progress dialog with a title and a message.
 */
public class ProgressDialog extends android.app.ProgressDialog
{
    /**
     * Private so that every instance comes from show() with its settings applied.
     */
    private ProgressDialog(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Creates and shows a dialog the user cannot cancel.
     */
    public static ProgressDialog show(@NonNull Context context, CharSequence title, CharSequence message)
    {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Neither back nor an outside touch closes it; the caller must dismiss the returned
        // dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
