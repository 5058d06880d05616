/*
 * Adds a two-argument setter that passes -1 as the time left, which the parent treats as unknown
 * and hides.
 */
package fr.braratec.octodroid.fragment;

/**
 * The print position shown in the right panel: the same display as FragmentRealTimeVisualizer,
 * without the time left.
 */
public class FragmentRightPanelRealTimeVisualizer extends FragmentRealTimeVisualizer
{
    public void setPrintInformationPosition(int position, int size)
    {
        setPrintInformationPosition(position, size, -1);
    }
}
