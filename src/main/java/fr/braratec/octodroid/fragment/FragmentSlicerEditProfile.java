/*
 * Both buttons share onClick. Add takes the typed name, delete takes the profile selected in the
 * inherited profile spinner, and both use the slicer from the inherited slicer spinner. The
 * request is built on the UI thread and handed to FragmentFiles.send along with a success text
 * naming the profile.
 */
package fr.braratec.octodroid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.slicer.SlicerProfileDetails;
import fr.braratec.octodroid.ui.dialog.Toast;

/**
 * Overlay screen of the slicer profiles: adds a profile, named as typed and holding the default
 * settings (SlicerProfileDetails), to the slicer chosen, or deletes the profile chosen. It shows
 * the printer state too.
 */
public class FragmentSlicerEditProfile extends FragmentSlicerScreen implements View.OnClickListener
{
    private EditText mEtName;

    public FragmentSlicerEditProfile()
    {
        super(R.string.screens_title_slicer_edit_profile, R.layout.slicer_edit_profile);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mEtName = (EditText) view.findViewById(R.id.et_slicer_profile_name);
        view.findViewById(R.id.bt_slicer_profile_add).setOnClickListener(this);
        view.findViewById(R.id.bt_slicer_profile_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        final Activity activity = getActivity();
        final String slicer = getSlicer().key;
        // Any click that is not the add button is treated as delete.
        final boolean add = v.getId() == R.id.bt_slicer_profile_add;
        final String profile = add ? mEtName.getText().toString() : (String) mSpProfile.getSelectedItem();
        // TextUtils.isEmpty is true for null too, so an empty name, or an empty profile spinner
        // whose selected item is null, shows the toast and sends nothing.
        if(TextUtils.isEmpty(profile))
        {
            new Toast(activity).pop(R.string.files_name_empty, 1);
            return;
        }

        FragmentFiles.send(activity, new FragmentFiles.Request()
        {
            @Override
            public boolean send()
            {
                if(add)
                {
                    // The body is one object built as text: the displayName member, then the text
                    // of SlicerProfileDetails.toJson, then a closing brace.
                    final String body = "{\n  \"displayName\": \"" + profile + "\",\n" + new SlicerProfileDetails().toJson() + "}";
                    return ApiSend.addSlicerProfile(activity, slicer, profile, body);
                }
                return ApiSend.deleteSlicerProfile(activity, slicer, profile);
            }
        }, activity.getString(add ? R.string.slicer_profile_added : R.string.slicer_profile_deleted, profile));
    }
}
