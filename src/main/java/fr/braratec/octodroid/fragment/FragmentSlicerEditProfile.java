package fr.braratec.octodroid.fragment;

import fr.braratec.octodroid.R;

/**
 * Overlay screen for the slicer profile editor. It is given only the printer state, which it shows.
 */
public class FragmentSlicerEditProfile extends FragmentStateScreen
{
    public FragmentSlicerEditProfile()
    {
        super(R.string.screens_title_slicer_edit_profile);
    }
}
