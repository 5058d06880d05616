/*
 * Places the four quarter views and the two splitter bars inside a FrameLayout by setting each
 * view's margins and size from two ratios, one for the vertical split and one for the horizontal
 * split. The constructor reads the grid's size, caches the views, makes the activity the
 * splitters' touch listener and lays everything out once at the middle. After that, onTouch,
 * called from the activity, turns each drag into a new clamped ratio and lays everything out
 * again. The two ratios are the only state that changes.
 */
package fr.braratec.octodroid.home;

import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;

/**
 * Lays the four dashboard quarters out in the grid and lets the user drag the vertical and the
 * horizontal splitter between them. The activity is the splitters' touch listener and hands the
 * touches over here.
 */
public class HomeGridHelper extends AbstractHomeHelper
{
    /** A quarter never gets narrower or lower than this part of the grid. */
    private static final float MIN_RATIO = 0.2f;

    private final int mWidth;
    private final int mHeight;
    /**
     * Screen y of the grid's top. The raw touch y minus this gives the position inside the grid.
     */
    private final int mTopY;
    private final int mSplitterSize;

    private final View mTopLeft, mTopRight, mBottomLeft, mBottomRight;
    private final View mVerticalSplitter, mHorizontalSplitter;

    /**
     * Share of the width left of the vertical split and share of the height above the horizontal
     * split. Both start at the middle and stay between MIN_RATIO and 1 - MIN_RATIO.
     */
    private float mRatioX = 0.5f;
    private float mRatioY = 0.5f;

    public HomeGridHelper(@NonNull MainActivity activity, int width, int height, int topY)
    {
        super(activity);

        mWidth  = width;
        mHeight = height;
        mTopY   = topY;
        mSplitterSize = activity.getResources().getDimensionPixelSize(R.dimen.home_grid_splitter_size);

        mTopLeft     = activity.findViewById(R.id.fl_topLeft);
        mTopRight    = activity.findViewById(R.id.fl_topRight);
        mBottomLeft  = activity.findViewById(R.id.fl_bottomLeft);
        mBottomRight = activity.findViewById(R.id.fl_bottomRight);
        mVerticalSplitter   = activity.findViewById(R.id.grid_splitter_vertical);
        mHorizontalSplitter = activity.findViewById(R.id.grid_splitter_horizontal);

        mVerticalSplitter.setOnTouchListener(activity);
        mHorizontalSplitter.setOnTouchListener(activity);

        layout();
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        // Returning false leaves touches on any other view to the caller.
        if (view != mVerticalSplitter && view != mHorizontalSplitter) {
            return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (view == mVerticalSplitter) {
                // Raw x is divided by the grid width. A drag to x 100 on a 1000 px grid gives 0.1,
                // which is clamped to 0.2, so the split lands at 200 px.
                mRatioX = clamp(event.getRawX() / mWidth);
            } else {
                mRatioY = clamp((event.getRawY() - mTopY) / mHeight);
            }
            layout();
        }
        // Every event on a splitter is consumed, including ACTION_DOWN. A view whose listener
        // returns false on the down event gets no following moves, so the drag would never start.
        return true;
    }

    private static float clamp(float ratio)
    {
        return Math.max(MIN_RATIO, Math.min(1f - MIN_RATIO, ratio));
    }

    private void layout()
    {
        int x = Math.round(mWidth * mRatioX);
        int y = Math.round(mHeight * mRatioY);

        place(mTopLeft, 0, 0, x, y);
        place(mTopRight, x, 0, mWidth - x, y);
        place(mBottomLeft, 0, y, x, mHeight - y);
        place(mBottomRight, x, y, mWidth - x, mHeight - y);

        // Each splitter is centred on its split. With x at 500 and a 10 px splitter, the bar runs
        // from 495 to 505 and is drawn over the quarters' edges.
        place(mVerticalSplitter, x - mSplitterSize / 2, 0, mSplitterSize, mHeight);
        place(mHorizontalSplitter, 0, y - mSplitterSize / 2, mWidth, mSplitterSize);
    }

    private static void place(View view, int left, int top, int width, int height)
    {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin  = top;
        lp.width      = width;
        lp.height     = height;
        view.setLayoutParams(lp);
    }
}
