/*
 * Shows short text messages for one activity, with an optional icon. Every pop overload ends in
 * the string-and-type form. That form posts to the UI thread, cancels this instance's previous
 * message, builds the new one and keeps it in mCurrent so that the next pop or cancel can hide it.
 * Messages from other instances are not replaced.
 */
package fr.braratec.octodroid.ui.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.TextView;

/**
 * Short messages of an activity. A new message replaces the one still shown. It may be called
 * from any thread.
 */
public class Toast
{
    @NonNull
    private final Activity mActivity;

    /**
     * Last message shown by this instance; it is written on the UI thread inside pop.
     */
    private android.widget.Toast mCurrent;

    public Toast(@NonNull Activity activity)
    {
        mActivity = activity;
    }

    /**
     * @param duration 0 short, 1 long
     */
    public void pop(@StringRes int message, int duration)
    {
        pop(mActivity.getString(message), Toast$Type.INFO, duration);
    }

    public void pop(@NonNull String message, int duration)
    {
        pop(message, Toast$Type.INFO, duration);
    }

    public void pop(@StringRes int message, @NonNull Toast$Type type, int duration)
    {
        pop(mActivity.getString(message), type, duration);
    }

    public void pop(@NonNull final String message, @NonNull final Toast$Type type, final int duration)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancel();
                final android.widget.Toast toast = android.widget.Toast.makeText(mActivity, message,
                        duration == 0 ? android.widget.Toast.LENGTH_SHORT : android.widget.Toast.LENGTH_LONG);
                // When the toast has no view or no message text view, the message is shown without
                // an icon.
                final TextView text = toast.getView() != null ? (TextView) toast.getView().findViewById(android.R.id.message) : null;
                if (text != null && type != Toast$Type.INFO)
                {
                    // The icon goes to the left of the text.
                    text.setCompoundDrawablesWithIntrinsicBounds(type == Toast$Type.CHECK ?
                            android.R.drawable.checkbox_on_background : android.R.drawable.ic_dialog_alert, 0, 0, 0);
                }
                mCurrent = toast;
                toast.show();
            }
        });
    }

    /**
     * Hides the message still shown, if any.
     */
    public void cancel()
    {
        if (mCurrent != null)
        {
            mCurrent.cancel();
            mCurrent = null;
        }
    }
}
