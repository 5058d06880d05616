/*
 * OctoFragmentImpl supplies both full-screen methods, leaving each fragment only setPrinterState
 * to write.
 */
package fr.braratec.octodroid.fragment;

/**
 * What every dashboard fragment answers to: the printer state pushed by MainActivity and the
 * full-screen flag set before the fragment is shown.
 */
public interface OctoFragment
{
    void setPrinterState(String state);

    void setFullScreen(boolean fullScreen);

    boolean isFullScreen();
}
