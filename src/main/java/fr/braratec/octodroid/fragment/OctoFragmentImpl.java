package fr.braratec.octodroid.fragment;

import android.support.v4.app.Fragment;

/**
 * Implements OctoFragment for Fragment
 */
public abstract class OctoFragmentImpl extends Fragment implements OctoFragment {

    public boolean isAvailable( ) {
        return( getContext( ) != null  &&  isAdded( ) );
    }
}
