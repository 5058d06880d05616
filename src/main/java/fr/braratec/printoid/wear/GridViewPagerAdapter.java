/*
 * Feeds a watch grid pager from a fixed list of pages: the pager asks for row and column counts,
 * then for the page at each cell, and every request reads the list it was given.
 */
package fr.braratec.printoid.wear;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import fr.braratec.printoid.wear.fragment.FragmentWear;

import java.util.List;

/**
 * One row of pages, one column per fragment of the list, in list order.
 */
public class GridViewPagerAdapter extends FragmentGridPagerAdapter {

    private final List<FragmentWear> mFragments;

    public GridViewPagerAdapter(FragmentManager fragmentManager, List<FragmentWear> fragments) {
        super(fragmentManager);

        mFragments = fragments;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        // The row is ignored since there is only one; a column past the end of the list throws.
        return mFragments.get(column);
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return mFragments.size();
    }
}
