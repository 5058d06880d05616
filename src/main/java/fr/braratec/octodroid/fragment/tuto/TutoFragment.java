/*
 * Reads the build's app-type flags from boolean resources for tutorial fragments, and treats a
 * build that is neither trial nor premium as pro.
 */
package fr.braratec.octodroid.fragment.tuto;

import android.support.v4.app.Fragment;

import fr.braratec.octodroid.R;

public class TutoFragment extends Fragment
{
    protected boolean isTrial()
    {
        return getResources().getBoolean(R.bool.appTypeTrial);
    }

    protected boolean isPremium()
    {
        return getResources().getBoolean(R.bool.appTypePremium);
    }

    protected boolean isPro()
    {
        return !isTrial() && !isPremium();
    }
}
