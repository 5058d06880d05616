/*
 * Moves the five panels (TTY chooser, control, files, print, temperature) between each one's own
 * container and one shared full-screen container, and also shows a selector fragment full screen.
 * A panel is moved by removing it and then replacing the target container's content with it,
 * tagged with its class name. mCurrentFullScreenTag records which tag is shown full screen.
 * closeFullScreen reads that tag to choose how to send the panel back. isFullScreen reads only the
 * visibility of the full-screen container, and isSelecting reads only the tag.
 */
package fr.braratec.octodroid.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;

public class FragmentSwitcher {

    private FragmentManager mFragmentManager;
    /**
     * Shared full-screen container; every switch shows or hides it, and isFullScreen reads nothing
     * else.
     */
    private View            mFullScreenView;
    /**
     * Class name of the fragment shown full screen, or null after closeFullScreen; it chooses the
     * restore path there.
     */
    private String          mCurrentFullScreenTag;
    private MainActivity    mActivity;

    /**
     * Constructor
     */
    public FragmentSwitcher(MainActivity act) {
        mActivity        = act;
        mFragmentManager = mActivity.getSupportFragmentManager();
        // The activity's layout must already contain fl_fullScreen, because the view is looked up
        // once here and then used by every method.
        mFullScreenView  = mActivity.findViewById(R.id.fl_fullScreen);
    }

    /**
     * Each of the five public switch methods only picks a home container: fl_tty_chooser for the
     * TTY chooser, and the four corner containers for control, files, print and temperature.
     */
    public void switchTtyChooser(FragmentTTYChooser fragment, boolean switchToFullScreen){

        if ( switchToFullScreen ) {
            switchFullScreen(fragment, FragmentTTYChooser.class);
        } else {
            switchIn(fragment, FragmentTTYChooser.class, R.id.fl_tty_chooser);
        }
    }

    public void switchControl(FragmentControl fragment, boolean switchToFullScreen){

        if ( switchToFullScreen ) {
            switchFullScreen(fragment, FragmentControl.class);
        } else {
            switchIn(fragment, FragmentControl.class, R.id.fl_topLeft);
        }
    }

    public void switchFiles(FragmentFiles fragment, boolean switchToFullScreen){

        if ( switchToFullScreen ) {
            switchFullScreen(fragment, FragmentFiles.class);
        } else {
            switchIn(fragment, FragmentFiles.class, R.id.fl_bottomLeft);
        }
    }

    public void switchPrint(FragmentPrint fragment, boolean switchToFullScreen){

        if ( switchToFullScreen ) {
            switchFullScreen(fragment, FragmentPrint.class);
        } else {
            switchIn(fragment, FragmentPrint.class, R.id.fl_topRight);
        }
    }

    public void switchTemperature(FragmentTemperature fragment, boolean switchToFullScreen){

        if ( switchToFullScreen ) {
            switchFullScreen(fragment, FragmentTemperature.class);
        } else {
            switchIn(fragment, FragmentTemperature.class, R.id.fl_bottomRight);
        }
    }

    public boolean isFullScreen() {
        return mFullScreenView.getVisibility() == View.VISIBLE;
    }

    public boolean isSelecting() {
        // TextUtils.isEmpty also covers null, so this is false before any full-screen switch and
        // after closeFullScreen.
        return !TextUtils.isEmpty(mCurrentFullScreenTag) && mCurrentFullScreenTag.equals(FragmentFullScreenHelper.class.getName());
    }

    public void openFullScreenSelector(FragmentFullScreenHelper fragment) {

        mFullScreenView.setVisibility(View.VISIBLE);

        // The selector is added only when none is attached under its tag, so opening it twice does
        // not stack copies; the tag is set either way.
        Fragment fsFrag = mFragmentManager.findFragmentByTag(FragmentFullScreenHelper.class.getName());

        if ( fsFrag == null ){
            mFragmentManager.executePendingTransactions();
            mFragmentManager.beginTransaction().replace(R.id.fl_fullScreen, fragment, FragmentFullScreenHelper.class.getName()).commit();
        }

        mCurrentFullScreenTag = FragmentFullScreenHelper.class.getName();
    }

    public void closeFullScreen(){

        // With no tag this does nothing. If the tag names a fragment the manager no longer holds,
        // only the tag is cleared and the container's visibility is left unchanged.
        if ( mCurrentFullScreenTag != null ) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mCurrentFullScreenTag);

            if ( fragment != null ){

                // The selector is hidden and removed, each panel is handed to the activity's
                // fragments object, and the TTY chooser goes straight back to its own container.
                if ( mCurrentFullScreenTag.equals(FragmentFullScreenHelper.class.getName()) ) {
                    mFullScreenView.setVisibility(View.GONE);

                    mFragmentManager.executePendingTransactions();
                    mFragmentManager.beginTransaction().remove(fragment).commit();

                } else if ( mCurrentFullScreenTag.equals(FragmentPrint.class.getName()) ) {
                    mActivity.getFragments().switchPrintFullScreen(false);

                } else if ( mCurrentFullScreenTag.equals(FragmentControl.class.getName()) ) {
                    mActivity.getFragments().switchControlFullScreen(false);

                } else if ( mCurrentFullScreenTag.equals(FragmentFiles.class.getName()) ) {
                    mActivity.getFragments().switchFilesFullScreen(false, false);

                } else if ( mCurrentFullScreenTag.equals(FragmentTemperature.class.getName()) ) {
                    mActivity.getFragments().switchTemperatureFullScreen(false);

                } else if ( mCurrentFullScreenTag.equals(FragmentTTYChooser.class.getName()) ) {
                    switchTtyChooser((FragmentTTYChooser) fragment, false);
                }
            }

            mCurrentFullScreenTag = null;
        }
    }

    private void switchIn(Fragment fragment, Class<?> clazz, int container) {

        // Commits run later, so executePendingTransactions before each begin makes the previous
        // commit take effect first. The remove detaches the fragment from wherever it was before
        // the replace puts it into the new container.
        mFullScreenView.setVisibility(View.GONE);

        mFragmentManager.executePendingTransactions();
        mFragmentManager.beginTransaction().remove(fragment).commit();

        mFragmentManager.executePendingTransactions();
        mFragmentManager.beginTransaction().replace(container, fragment, clazz.getName()).commit();
    }

    private void switchFullScreen(Fragment fragment, Class<?> clazz) {

        mFullScreenView.setVisibility(View.VISIBLE);

        // An open selector is removed so the chosen panel takes its place in fl_fullScreen.
        Fragment fsFrag = mFragmentManager.findFragmentByTag(FragmentFullScreenHelper.class.getName());
        if ( fsFrag != null ){
            mFragmentManager.executePendingTransactions();
            mFragmentManager.beginTransaction().remove(fsFrag).commit();
        }

        mFragmentManager.executePendingTransactions();
        mFragmentManager.beginTransaction().remove(fragment).commit();

        mFragmentManager.executePendingTransactions();
        mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fragment_enters_full_screen, R.anim.fragment_leaves_full_screen)
                        .replace(R.id.fl_fullScreen, fragment, clazz.getName()).commit();

        // Used by closeFullScreen; for example FragmentPrint's class name leads to
        // switchPrintFullScreen(false).
        mCurrentFullScreenTag = clazz.getName();
    }
}
