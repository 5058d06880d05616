/*
 * Keeps the full-screen flag as a plain field. isAvailable tells subclasses whether they are added
 * and have a context, the guard they check before touching views or resources.
 */
package fr.braratec.octodroid.fragment;

import android.support.v4.app.Fragment;

/**
 * Implements OctoFragment for Fragment
 */
public abstract class OctoFragmentImpl extends Fragment implements OctoFragment {

    protected boolean mFullScreen;

    @Override
    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    @Override
    public boolean isFullScreen() {
        return mFullScreen;
    }

    public boolean isAvailable( ) {
        return( getContext( ) != null  &&  isAdded( ) );
    }
}
