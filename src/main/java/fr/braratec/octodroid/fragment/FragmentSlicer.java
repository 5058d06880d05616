package fr.braratec.octodroid.fragment;

import fr.braratec.octodroid.R;

/**
 * Overlay screen for the slicing screen. It is given only the printer state, which it shows.
 */
public class FragmentSlicer extends FragmentStateScreen
{
    public FragmentSlicer()
    {
        super(R.string.screens_title_slicer);
    }
}
