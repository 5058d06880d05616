/*
 * Gives ListFragment screens the OctoFragment availability test: true only while the fragment has
 * a context and is added.
 */
package fr.braratec.octodroid.fragment;

import android.support.v4.app.ListFragment;

/**
 * Implements OctoFragment for ListFragment
 */
public abstract class OctoListFragmentImpl extends ListFragment implements OctoFragment {

    public boolean isAvailable( ) {
        return( getContext( ) != null  &&  isAdded( ) );
    }
}
