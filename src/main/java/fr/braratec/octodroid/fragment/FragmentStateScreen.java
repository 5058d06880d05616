/*
 * Holds the last printer state given to setPrinterState and writes it to the state view both when
 * it arrives and when the view is built, so a state set while the screen is hidden appears when it
 * opens. The title and layout are fixed at construction. A subclass layout must contain the title
 * and state views that onCreateView looks up.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Overlay screen that shows the printer state under its title; a screen with more to show gives
 * its own layout, which includes fragment_state_screen.
 */
abstract class FragmentStateScreen extends OctoFragmentImpl
{
    private final @StringRes int mTitle;
    private final @LayoutRes int mLayout;

    private TextView mTvState;

    /**
     * This text is shown until the first setPrinterState call.
     */
    private String mState = "Disconnected";

    FragmentStateScreen(@StringRes int title)
    {
        this(title, R.layout.fragment_state_screen);
    }

    FragmentStateScreen(@StringRes int title, @LayoutRes int layout)
    {
        mTitle = title;
        mLayout = layout;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // mLayout is the default state layout unless a subclass passed its own.
        final View v = inflater.inflate(mLayout, container, false);

        ((TextView) v.findViewById(R.id.tv_state_screen_title)).setText(mTitle);
        mTvState = (TextView) v.findViewById(R.id.tv_state_screen_state);
        mTvState.setText(mState);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // After onCreateView, so that the views a screen adds to this layout are themed too.
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());
    }

    @Override
    public void setPrinterState(String state)
    {
        mState = state;
        // The view is null before onCreateView; the state kept in mState is applied there.
        if(mTvState != null)
        {
            mTvState.setText(state);
        }
    }
}
