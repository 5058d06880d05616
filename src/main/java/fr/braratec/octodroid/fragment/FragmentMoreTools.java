package fr.braratec.octodroid.fragment;

import fr.braratec.octodroid.R;

/**
 * Overlay screen for the more-tools screen. It is given only the printer state, which it shows.
 */
public class FragmentMoreTools extends FragmentStateScreen
{
    public FragmentMoreTools()
    {
        super(R.string.screens_title_more_tools);
    }
}
