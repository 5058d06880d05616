// Stand-in for the wearable support library's GridViewPager: one container per page of the
// adapter's grid, only the current page shown, page changes reported to the listener. No swipe:
// pages change through setCurrentItem.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends FrameLayout
{
    public interface OnPageChangeListener
    {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private GridPagerAdapter     mAdapter;
    private OnPageChangeListener mListener;
    private final List<List<FrameLayout>> mPages = new ArrayList<>();
    private final List<List<Object>>      mItems = new ArrayList<>();
    private int mCurrentRow;
    private int mCurrentColumn;

    public GridViewPager(Context context)
    {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Pages whose item stays the same object at the same place are kept as they are; the others
     * are destroyed and the new ones instantiated. The first page becomes the current one.
     */
    public void setAdapter(GridPagerAdapter adapter)
    {
        List<List<FrameLayout>> oldPages = new ArrayList<>(mPages);
        List<List<Object>> oldItems = new ArrayList<>(mItems);
        if (mAdapter != null)
        {
            for (int row = 0; row < oldItems.size(); row++)
            {
                for (int column = 0; column < oldItems.get(row).size(); column++)
                {
                    if (!kept(adapter, oldItems, row, column))
                    {
                        mAdapter.destroyItem(oldPages.get(row).get(column), row, column, oldItems.get(row).get(column));
                    }
                }
            }
            mAdapter.finishUpdate(this);
            for (int row = 0; row < oldItems.size(); row++)
            {
                for (int column = 0; column < oldItems.get(row).size(); column++)
                {
                    if (!kept(adapter, oldItems, row, column))
                    {
                        removeView(oldPages.get(row).get(column));
                    }
                }
            }
        }
        mPages.clear();
        mItems.clear();
        mCurrentRow = 0;
        mCurrentColumn = 0;

        mAdapter = adapter;
        if (adapter == null)
        {
            return;
        }
        List<FrameLayout> added = new ArrayList<>();
        for (int row = 0; row < adapter.getRowCount(); row++)
        {
            List<FrameLayout> pages = new ArrayList<>();
            List<Object> items = new ArrayList<>();
            for (int column = 0; column < adapter.getColumnCount(row); column++)
            {
                FrameLayout page;
                if (kept(adapter, oldItems, row, column))
                {
                    page = oldPages.get(row).get(column);
                    items.add(oldItems.get(row).get(column));
                }
                else
                {
                    page = new FrameLayout(getContext());
                    page.setId(View.generateViewId());
                    addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    items.add(adapter.instantiateItem(page, row, column));
                    added.add(page);
                }
                page.setVisibility((row == 0 && column == 0) ? VISIBLE : GONE);
                pages.add(page);
            }
            mPages.add(pages);
            mItems.add(items);
        }
        adapter.finishUpdate(this);

        // Pages added after the window's first insets pass get the window's insets now.
        WindowInsets insets = getRootWindowInsets();
        if (insets != null)
        {
            for (FrameLayout page : added)
            {
                page.dispatchApplyWindowInsets(new WindowInsets(insets));
            }
        }
    }

    private static boolean kept(GridPagerAdapter adapter, List<List<Object>> oldItems, int row, int column)
    {
        return adapter != null && row < oldItems.size() && column < oldItems.get(row).size()
                && row < adapter.getRowCount() && column < adapter.getColumnCount(row)
                && oldItems.get(row).get(column) == adapter.getItem(row, column);
    }

    public GridPagerAdapter getAdapter()
    {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener)
    {
        mListener = listener;
    }

    public Point getCurrentItem()
    {
        return new Point(mCurrentColumn, mCurrentRow);
    }

    public void setCurrentItem(int row, int column)
    {
        if (row < 0 || row >= mPages.size() || column < 0 || column >= mPages.get(row).size())
        {
            return;
        }
        if (row == mCurrentRow && column == mCurrentColumn)
        {
            return;
        }
        mPages.get(mCurrentRow).get(mCurrentColumn).setVisibility(GONE);
        mPages.get(row).get(column).setVisibility(VISIBLE);
        mCurrentRow = row;
        mCurrentColumn = column;
        if (mListener != null)
        {
            mListener.onPageSelected(row, column);
        }
    }
}
