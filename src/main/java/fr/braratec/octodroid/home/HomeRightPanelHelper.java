/*
 * Wraps the right-hand drawer of the activity's DrawerLayout. It fills the drawer with fragments
 * from the activity's fragment holder, opens, closes and locks it, and forwards the printer state
 * to those fragments. The actions object's mRightPanelShowing flag is shared state that two paths
 * keep in step: the drawer listener handles swipes, and close handles programmatic closing.
 */
package fr.braratec.octodroid.home;

import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;

/**
 * Right drawer of the home screen: the development panel (contact and web site cards) and, when
 * the flavour allows every feature, the small real-time visualizer of the print.
 */
public class HomeRightPanelHelper extends AbstractHomeHelper
{
    private final boolean      mAllowAll;
    private final DrawerLayout mDrawerLayout;
    private final View         mPanel;

    public HomeRightPanelHelper(@NonNull final MainActivity activity, boolean allowAll)
    {
        super(activity);

        mAllowAll     = allowAll;
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mPanel        = activity.findViewById(R.id.right_navigation_drawer);

        // A swipe opens and closes the drawer as well: the flag follows it.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The listener hears every drawer of the layout, and only the right panel changes
                // the flag.
                if (drawerView == mPanel) {
                    activity.getActions().mRightPanelShowing = true;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                if (drawerView == mPanel) {
                    activity.getActions().mRightPanelShowing = false;
                }
            }
        });

        initPanels();
    }

    /**
     * Puts the panels in the drawer; the visualizer only when every feature is allowed.
     */
    public void initPanels()
    {
        HomeFragmentHelper fragments = getActivity().getFragments();

        // The isAdded check stops a second call from replacing a fragment already shown.
        // commitAllowingStateLoss lets this run after the activity has saved its state, at the
        // price of losing the transaction if that state is restored.
        if (!fragments.getDevelopmentRightPanel().isAdded()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                         .replace(R.id.fl_right_panel_development, fragments.getDevelopmentRightPanel(),
                                  fragments.getDevelopmentRightPanel().getClass().getName())
                         .commitAllowingStateLoss();
        }

        View visualizer = getActivity().findViewById(R.id.fl_right_panel_visualizer);
        if (mAllowAll) {
            visualizer.setVisibility(View.VISIBLE);
            if (!fragments.getRightPanelRealTimeVizualizerFragment().isAdded()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                             .replace(R.id.fl_right_panel_visualizer, fragments.getRightPanelRealTimeVizualizerFragment(),
                                      fragments.getRightPanelRealTimeVizualizerFragment().getClass().getName())
                             .commitAllowingStateLoss();
            }
        } else {
            // Without every feature, the visualizer's container is hidden and its fragment is
            // never added.
            visualizer.setVisibility(View.GONE);
        }
    }

    public void open()
    {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void close()
    {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
        // The flag is cleared at once instead of in onDrawerClosed. It therefore reads false right
        // after this call, even while the closing animation runs.
        getActivity().getActions().mRightPanelShowing = false;
    }

    public void setEnabled(boolean enabled)
    {
        // Locked closed shuts an open drawer and stops swipes from opening it. Unlocked allows
        // both again.
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }

    public void setPrinterState(String state)
    {
        getActivity().getFragments().getDevelopmentRightPanel().setPrinterState(state);
        // Both fragments get the state, even when the visualizer was never added.
        getActivity().getFragments().getRightPanelRealTimeVizualizerFragment().setPrinterState(state);
    }
}
