/*
 * Keeps its own copy of the slicer list given to setSlicers. It fills the slicer spinner from that
 * copy either at that call or when the view is created, whichever comes later. Selecting a slicer
 * refills the profile spinner with that slicer's profiles. Subclasses read the choices through
 * getSlicer and mSpProfile.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Slicer screen: a spinner of the server's slicers (as the polling service last read them) and one
 * of the profiles of the slicer chosen.
 */
abstract class FragmentSlicerScreen extends FragmentStateScreen implements AdapterView.OnItemSelectedListener
{
    /**
     * This list is copied, not shared, because setSlicers clears and refills it. Its order matches
     * the spinner positions, which getSlicer and onItemSelected rely on.
     */
    private final List<Memory.Slicing.Slicer> mSlicers = new ArrayList<>();

    private Spinner mSpSlicer;
    protected Spinner mSpProfile;

    FragmentSlicerScreen(@StringRes int title, @LayoutRes int layout)
    {
        super(title, layout);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mSpSlicer = (Spinner) view.findViewById(R.id.sp_slicer_slicer);
        mSpProfile = (Spinner) view.findViewById(R.id.sp_slicer_profile);
        mSpSlicer.setOnItemSelectedListener(this);
        showSlicers();
    }

    public void setSlicers(@NonNull List<Memory.Slicing.Slicer> slicers)
    {
        mSlicers.clear();
        mSlicers.addAll(slicers);
        showSlicers();
    }

    /**
     * @return the slicer chosen
     */
    protected Memory.Slicing.Slicer getSlicer()
    {
        // The spinner position indexes mSlicers directly; this holds because the adapter was built
        // from this same list in the same order.
        return mSlicers.get(mSpSlicer.getSelectedItemPosition());
    }

    private void showSlicers()
    {
        // Before onViewCreated the list is only stored, and it is shown later from there.
        if(mSpSlicer == null || !isAvailable())
        {
            return;
        }

        final List<String> names = new ArrayList<>();
        for(Memory.Slicing.Slicer slicer : mSlicers)
        {
            names.add(slicer.displayName);
        }
        mSpSlicer.setAdapter(new TextSpinnerAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
        // The first slicer's profiles are shown right away instead of waiting for a selection
        // callback.
        showProfiles(0);
    }

    private void showProfiles(int slicer)
    {
        // An index past the end of the list, such as index 0 of an empty list, gives an empty
        // profile spinner.
        final List<String> profiles = slicer < mSlicers.size() ? mSlicers.get(slicer).profiles : new ArrayList<String>();
        mSpProfile.setAdapter(new TextSpinnerAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, profiles));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is the slicer's index in mSlicers, since the adapter was built from that
        // list in order.
        showProfiles(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
