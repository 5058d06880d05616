// Stand-in for the wearable support library's WearableListView, on the support RecyclerView: a
// vertical list whose item taps go to the ClickListener and whose scrolling goes to the
// WearableListView.OnScrollListener (offsets in pixels, central item position).
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView
{
    public interface ClickListener
    {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener
    {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder>
    {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private ClickListener mClickListener;
    private boolean       mGreedyTouchMode;
    private int           mCentralPosition = NO_POSITION;

    public WearableListView(Context context)
    {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * The flag is only stored and changes nothing here, unlike the library's list, where greedy
     * mode keeps touch gestures from the parent.
     */
    public void setGreedyTouchMode(boolean greedy)
    {
        mGreedyTouchMode = greedy;
    }

    public void setClickListener(ClickListener clickListener)
    {
        mClickListener = clickListener;
    }

    public void addOnScrollListener(final OnScrollListener listener)
    {
        addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                listener.onScrollStateChanged(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                listener.onScroll(dy);
                listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
                View central = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
                int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
                if (position != mCentralPosition)
                {
                    mCentralPosition = position;
                    listener.onCentralPositionChanged(position);
                }
            }
        });
    }

    @Override
    public void onChildAttachedToWindow(View child)
    {
        super.onChildAttachedToWindow(child);
        // Any tapped item goes to the ClickListener and onTopEmptyRegionClick is never called; the
        // library's list also snaps its central item to the middle, which this one does not.
        child.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mClickListener != null)
                {
                    mClickListener.onClick((ViewHolder) getChildViewHolder(view));
                }
            }
        });
    }
}
