/*
 * Right-side panel with two tappable cards: one hands off to a mail contact and one opens a web
 * site. onCreate builds the Vibration helper, and onCreateView inflates the layout and binds the
 * root and both cards. onViewCreated then wires each card's listener through every view inside it
 * and applies the saved theme. Both listeners close the activity's right panel before acting, and
 * the OctoFragment printer-state and full-screen hooks do nothing here.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.ContactTool;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * ################################
 * APP CONTENT ON RIGHT PANEL
 * ################################
 */
public class FragmentDevelopmentRightPanel extends Fragment implements OctoFragment
{
	// ----------------------------------------------------------------------------------------------------
	// VARIABLES
	// ----------------------------------------------------------------------------------------------------

	private ViewGroup mRootLayout;
	private CardView mViewContact;
	private CardView mViewWebsite;

    private Vibration mVibration;

	// ----------------------------------------------------------------------------------------------------
	// LIFE CYCLE
	// ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it exists before any card can be tapped; both click listeners use
        // it.
        mVibration = new Vibration(getContext());
    }

    @Override
	public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.octo_right_panel_development, container, false);

        // This root is the view handed to ThemeManager in onViewCreated, and the two cards are
        // bound here so listeners can be attached once the view exists.
        mRootLayout = (ViewGroup) view.findViewById(R.id.viewGroup_root_development_right_panel);
		mViewContact = (CardView) view.findViewById(R.id.cv_contact);
		mViewWebsite = (CardView) view.findViewById(R.id.cv_website);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The listener goes on the whole subtree of each card, not just the card, so a tap on any
		// inner view runs the same action.
		setOnClickListener(mViewContact, onContactClicked);
		setOnClickListener(mViewWebsite, onWebsiteClicked);

        ThemeManager.applyTheme(getContext(), mRootLayout, AppConfig.getThemeIndex());
	}

	// ----------------------------------------------------------------------------------------------------
	// EVENTS
	// ----------------------------------------------------------------------------------------------------

	private OnClickListener onContactClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // The host is cast to MainActivity, so this only works inside that activity; the panel
            // is closed before ContactTool is called.
            mVibration.normal();
            ((MainActivity) getActivity()).getRightPanel().close();
			ContactTool.contactByMail(getContext());
		}
	};

	private OnClickListener onWebsiteClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // Same order as the contact card: close the panel first, then ask MainActivity's
            // actions to start the web site.
            mVibration.normal();
            ((MainActivity) getActivity()).getRightPanel().close();
			((MainActivity) getActivity()).getActions().startPrintoidWebSite();
		}
	};

	// ----------------------------------------------------------------------------------------------------
	// OTHERS
	// ----------------------------------------------------------------------------------------------------

	private void setOnClickListener(@NonNull ViewGroup root, @Nullable OnClickListener listener)
	{
		// Sets the listener on root, then walks its children: nested groups recurse and leaf views
		// get it directly. Android hands a tap to the deepest clickable view, and setting a
		// listener makes a view clickable, so every level needs it; e.g. for card > layout > text,
		// all three get the listener. Passing null removes the listeners throughout the tree.
		root.setOnClickListener(listener);

		for(int i = 0; i < root.getChildCount(); i++)
		{
			final View child = root.getChildAt(i);

			if(child instanceof ViewGroup)
			{
				setOnClickListener((ViewGroup) child, listener);
			}
			else
			{
				child.setOnClickListener(listener);
			}
		}
	}

    @Override
	public void setPrinterState(String state)
	{
		//EMPTY
	}

    @Override
    public void setFullScreen(boolean mode)
    {
        // EMPTY
    }

    @Override
    public boolean isFullScreen()
    {
        // Never full screen; setFullScreen above ignores its argument.
        return false;
    }
}
