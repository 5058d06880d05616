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
    private final List<List<Integer>>     mPageIds = new ArrayList<>();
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
     * Destroys the pages of the previous adapter and builds one container per page of the new
     * one. A place of the grid keeps its container id from one adapter to the next. The first
     * page becomes the current one.
     */
    public void setAdapter(GridPagerAdapter adapter)
    {
        if (mAdapter != null)
        {
            for (int row = 0; row < mItems.size(); row++)
            {
                for (int column = 0; column < mItems.get(row).size(); column++)
                {
                    mAdapter.destroyItem(mPages.get(row).get(column), row, column, mItems.get(row).get(column));
                }
            }
            mAdapter.finishUpdate(this);
        }
        removeAllViews();
        mPages.clear();
        mItems.clear();
        mCurrentRow = 0;
        mCurrentColumn = 0;

        mAdapter = adapter;
        if (adapter == null)
        {
            return;
        }
        // Every page is built and instantiated at once here, where the library's pager builds only
        // the current page and its neighbours.
        for (int row = 0; row < adapter.getRowCount(); row++)
        {
            List<FrameLayout> pages = new ArrayList<>();
            List<Object> items = new ArrayList<>();
            for (int column = 0; column < adapter.getColumnCount(row); column++)
            {
                FrameLayout page = new FrameLayout(getContext());
                page.setId(pageId(row, column));
                page.setVisibility((row == 0 && column == 0) ? VISIBLE : GONE);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                pages.add(page);
                items.add(adapter.instantiateItem(page, row, column));
            }
            mPages.add(pages);
            mItems.add(items);
        }
        adapter.finishUpdate(this);

        // Pages added after the window's first insets pass get the window's insets now.
        WindowInsets insets = getRootWindowInsets();
        if (insets != null)
        {
            for (List<FrameLayout> pages : mPages)
            {
                for (FrameLayout page : pages)
                {
                    page.dispatchApplyWindowInsets(new WindowInsets(insets));
                }
            }
        }
    }

    private int pageId(int row, int column)
    {
        while (mPageIds.size() <= row)
        {
            mPageIds.add(new ArrayList<Integer>());
        }
        List<Integer> ids = mPageIds.get(row);
        while (ids.size() <= column)
        {
            ids.add(View.generateViewId());
        }
        return ids.get(column);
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

    /**
     * The page switches at once and only onPageSelected is reported; the library's pager scrolls
     * to the page and also reports onPageScrolled and onPageScrollStateChanged, which nothing here
     * ever calls.
     */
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
