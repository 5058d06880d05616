/*
 * Lists the configured printer profiles as numbered, tappable rows and marks the selected one.
 * onViewCreated hooks up the button that leads to profile settings, builds the rows through
 * fillProfiles, and then applies the theme to the root. Tapping a row selects and saves that
 * profile, closes the selector through MainActivity's actions and reports that profile settings
 * are being left. The printer-state and full-screen hooks do nothing here.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.printoid.wear.ui.ThemeManager;

public class FragmentPrinterProfileSelector extends Fragment implements OctoFragment, OnClickListener
{
    // ----------------------------------------------------------------------------------------------------
    // MEMBERS
    // ----------------------------------------------------------------------------------------------------

    private View mViewGroupRoot;
    /**
     * Holds one inflated row per profile; fillProfiles empties and refills it on every call, so
     * repeated calls never duplicate rows.
     */
    private LinearLayout mLlProfilesContainer;
    private View mBtnGotoProfiles;

    // ----------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.octo_printer_profile_selector, container, false);

        mViewGroupRoot = v.findViewById(R.id.viewGroup_root_profile_selector);
        mLlProfilesContainer = (LinearLayout) v.findViewById(R.id.ll_profiles_container);
        mBtnGotoProfiles = v.findViewById(R.id.button_go_to_profiles);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mBtnGotoProfiles.setOnClickListener(this);

        // Rows are built first, then the theme is applied to the root.
        fillProfiles();

        ThemeManager.applyTheme(getContext(), mViewGroupRoot, AppConfig.getThemeIndex());
    }

    // ----------------------------------------------------------------------------------------------------
    // CONTENT
    // ----------------------------------------------------------------------------------------------------

    public void fillProfiles()
    {
        // ... FETCH PROFILES LIST.
        PrinterProfile.load(getContext());

        // Names and the selected index are read after load, so they reflect the stored state when
        // the call runs; a row's position in this array is the index passed to selectProfile.
        final String[] profiles = PrinterProfile.getNameOfConfiguredProfiles();
        final int selected = PrinterProfile.getSelectedProfileIndex();

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // ... CLEAR OLD ONES.
        mLlProfilesContainer.removeAllViews();

        // ... FILL NEW ONES.
        for(int i = 0; i < profiles.length; i++)
        {
            // Copy of the loop index for the anonymous listener, which can only capture a final
            // local.
            final int index = i;

            // ... INFLATE A NEW VIEW.
            final RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.octo_printer_profile_row, mLlProfilesContainer, false);
            // The row is inflated without attaching, so addView below can give it the fixed row
            // height from resources.
            final CardView cvIndex = (CardView) root.findViewById(R.id.cv_item_index);
            final TextView tvIndex = (TextView) root.findViewById(R.id.tv_item_index);
            final TextView tvName = (TextView) root.findViewById(R.id.tv_item_name);

            // ... POPULATE WITH PROFILE INFORMATION.
            tvIndex.setText(String.valueOf(i+1));
            // Row numbers are 1-based: the profile at index 0 shows 1.
            tvName.setText(profiles[i]);

            // ... SELECTED OR NOT.
            if(i == selected)
            {
                // The selected state is set on the index card, its number and the name together;
                // if the selected index matches no row, every row stays unselected.
                cvIndex.setSelected(true);
                tvIndex.setSelected(true);
                tvName.setSelected(true);
            }
            else
            {
                cvIndex.setSelected(false);
                tvIndex.setSelected(false);
                tvName.setSelected(false);
            }

            // ... EVENTS.
            final OnClickListener listener = new OnClickListener()
            {
                // Selecting and saving happen before the selector is closed, so the choice is
                // stored before MainActivity is told that profile settings are being left.
                @Override
                public void onClick(View v)
                {
                    // ... USER CHOOSE
                    PrinterProfile.selectProfile(getContext(), index);
                    PrinterProfile.save(getContext());  // Save selected profile index.

                    // Kept before the selector is removed, which detaches it from the activity.
                    final MainActivity activity = (MainActivity) getActivity();
                    activity.getActions().stopPrinterProfileSelector();
                    activity.onLeavingProfilesSettings(true, false);
                }
            };

            // The same listener goes on all three parts of the row, so a tap on any of them
            // selects the profile; the row's root gets none.
            cvIndex.setOnClickListener(listener);
            tvIndex.setOnClickListener(listener);
            tvName.setOnClickListener(listener);

            // Each row is themed on its own, since fillProfiles is public and may add rows after
            // the root theme pass in onViewCreated.
            ThemeManager.applyTheme(getContext(), root, AppConfig.getThemeIndex());

            // ... WRITE TO LAYOUT.
            mLlProfilesContainer.addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.printer_profile_row_height)));
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // EVENTS
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        // Only the button that leads to profile settings is handled, and its action goes through
        // MainActivity.
        if(view.equals(mBtnGotoProfiles))
        {
            ((MainActivity) getActivity()).getActions().onPrinterProfilesClicked();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PRINTER STATE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState(String state)
    {

    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setFullScreen(boolean fullScreen)
    {
        // NA.
    }

    @Override
    public boolean isFullScreen()
    {
        // Never full screen; setFullScreen above ignores its argument.
        return false;
    }
}
