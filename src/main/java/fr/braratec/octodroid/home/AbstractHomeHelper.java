/*
 * Stores the home activity given at construction for the helper's whole life; subclasses reach its
 * views, fragments and other helpers through getActivity.
 */
package fr.braratec.octodroid.home;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.MainActivity;

/**
 * Base of the home screen helpers: each one works for the home activity it was built with.
 */
public abstract class AbstractHomeHelper
{
    private final MainActivity mActivity;

    protected AbstractHomeHelper(@NonNull MainActivity activity)
    {
        mActivity = activity;
    }

    public MainActivity getActivity()
    {
        return mActivity;
    }
}
