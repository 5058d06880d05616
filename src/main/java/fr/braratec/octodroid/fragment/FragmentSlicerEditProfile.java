package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.octodroid.R;

/**
 * Overlay screen for the slicer profile editor. It is given only the printer state, which it shows.
 */
public class FragmentSlicerEditProfile extends OctoFragmentImpl
{
    private TextView mTvState;

    private String mState = "Disconnected";

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_state_screen, container, false);

        ((TextView) v.findViewById(R.id.tv_state_screen_title)).setText(R.string.screens_title_slicer_edit_profile);
        mTvState = (TextView) v.findViewById(R.id.tv_state_screen_state);
        mTvState.setText(mState);

        return v;
    }

    @Override
    public void setPrinterState(String state)
    {
        mState = state;
        if(mTvState != null)
        {
            mTvState.setText(state);
        }
    }
}
