/*
 * Shows four buttons and, on a tap, asks the host activity's fragment switcher to put the matching
 * dashboard panel into full screen. onCreateView keeps a reference to each button and registers
 * this fragment as their single listener, so onClick tells the buttons apart by comparing the
 * clicked view with those references.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;

/**
 * Full-screen selector opened by FragmentSwitcher.openFullScreenSelector: one button per dashboard
 * quarter; the chosen one takes the full screen in place of the selector.
 */
public class FragmentFullScreenHelper extends Fragment implements View.OnClickListener
{
    /**
     * These are kept only so onClick can match the clicked view by reference; they stay null until
     * onCreateView runs.
     */
    private View mBtnPrint;
    private View mBtnControl;
    private View mBtnFiles;
    private View mBtnTemperature;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_full_screen_helper, container, false);

        mBtnPrint = v.findViewById(R.id.btn_full_screen_print);
        mBtnControl = v.findViewById(R.id.btn_full_screen_control);
        mBtnFiles = v.findViewById(R.id.btn_full_screen_files);
        mBtnTemperature = v.findViewById(R.id.btn_full_screen_temperature);

        mBtnPrint.setOnClickListener(this);
        mBtnControl.setOnClickListener(this);
        mBtnFiles.setOnClickListener(this);
        mBtnTemperature.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v)
    {
        // The cast assumes the host is MainActivity; any other host makes it throw
        // ClassCastException.
        final MainActivity activity = (MainActivity) getActivity();

        if(v == mBtnPrint)
        {
            activity.getFragments().switchPrintFullScreen(true);
        }
        else if(v == mBtnControl)
        {
            activity.getFragments().switchControlFullScreen(true);
        }
        else if(v == mBtnFiles)
        {
            // Unlike the other switches, the files switch takes a second boolean, given as false
            // here.
            activity.getFragments().switchFilesFullScreen(true, false);
        }
        else if(v == mBtnTemperature)
        {
            activity.getFragments().switchTemperatureFullScreen(true);
        }
    }
}
