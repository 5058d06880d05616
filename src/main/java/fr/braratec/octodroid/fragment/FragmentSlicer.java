/*
 * The slicer and profile spinners come from FragmentSlicerScreen; this screen adds the source
 * file, a G-code name field and an after-slicing choice. setFile may be called before or after the
 * view exists. showFile returns early until both are present and runs from both onViewCreated and
 * setFile, so whichever comes last fills the fields. A click on slice reads every choice and hands
 * FragmentFiles.send a request that calls ApiSend.sliceFile, together with the success text.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$AfterSlicing;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.octodroid.ui.dialog.Toast;

/**
 * Overlay screen that slices the model file the files screen gave it: with the slicer and profile
 * chosen, into the G-code file named, for the server's current printer profile, then does what is
 * chosen with the G-code. It opens the slicer profile editor. It shows the printer state too.
 */
public class FragmentSlicer extends FragmentSlicerScreen implements View.OnClickListener
{
    /**
     * Set by setFile, which can happen before the view is created.
     */
    private FileObject mFile;

    private TextView mTvFile;
    private EditText mEtGcode;
    private Spinner mSpAfter;

    public FragmentSlicer()
    {
        super(R.string.screens_title_slicer, R.layout.slicer_main);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mTvFile = (TextView) view.findViewById(R.id.tv_slicer_file);
        mEtGcode = (EditText) view.findViewById(R.id.et_slicer_gcode);
        mSpAfter = (Spinner) view.findViewById(R.id.sp_slicer_after);
        // The positions in this array must match Api$AfterSlicing.values(), which onClick reads by
        // index.
        mSpAfter.setAdapter(new TextSpinnerAdapter<>(getContext(), getResources().getStringArray(R.array.slicer_after_slicing)));
        view.findViewById(R.id.bt_slicer_slice).setOnClickListener(this);
        view.findViewById(R.id.bt_slicer_profiles).setOnClickListener(this);
        showFile();
    }

    /**
     * The model file to slice; the G-code file is named after it.
     */
    public void setFile(@NonNull FileObject file)
    {
        mFile = file;
        showFile();
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        // The profiles button needs no input; every other click is treated as the slice button.
        if(v.getId() == R.id.bt_slicer_profiles)
        {
            activity.getActions().startSlicerEditProfile();
            return;
        }

        final String gcode = mEtGcode.getText().toString();
        // An empty G-code name shows a toast and sends nothing.
        if(TextUtils.isEmpty(gcode))
        {
            new Toast(activity).pop(R.string.files_name_empty, 1);
            return;
        }

        // Every value is read from the views here and captured as a final, so the request works on
        // this snapshot rather than on the views.
        final FileObject file = mFile;
        final String slicer = getSlicer().key;
        final String profile = (String) mSpProfile.getSelectedItem();
        final String printerProfile = Memory.Printer.getCurrentProfile().getId();
        // The spinner position indexes the enum directly, so the array order and the enum order
        // must stay the same.
        final Api$AfterSlicing after = Api$AfterSlicing.values()[mSpAfter.getSelectedItemPosition()];
        FragmentFiles.send(activity, new FragmentFiles.Request()
        {
            @Override
            public boolean send()
            {
                return ApiSend.sliceFile(activity, file.getPath(), file.getOrigin(), slicer, gcode, printerProfile, profile, after);
            }
        }, activity.getString(R.string.slicer_started, file.getName()));
    }

    private void showFile()
    {
        if(mTvFile == null || mFile == null)
        {
            return;
        }

        mTvFile.setText(mFile.getPath());
        // The last extension is replaced with .gco, so model.stl becomes model.gco.
        mEtGcode.setText(mFile.getName().substring(0, mFile.getName().lastIndexOf('.')) + ".gco");
        // Resets the after-slicing choice to the first entry for each new file.
        mSpAfter.setSelection(0);
    }
}
