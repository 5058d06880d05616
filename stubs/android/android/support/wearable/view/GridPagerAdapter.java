// Stand-in for the wearable support library's GridPagerAdapter: the grid's size and the content
// of each page, which the GridViewPager stand-in puts into one container per page.
package android.support.wearable.view;

import android.view.ViewGroup;

/**
 * Has no notifyDataSetChanged, unlike the library's adapter.
 */
public abstract class GridPagerAdapter
{
    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    protected abstract Object instantiateItem(ViewGroup container, int row, int column);

    protected abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    /** Called once the pager has instantiated or destroyed a batch of pages. */
    protected void finishUpdate(ViewGroup container)
    {
    }
}
