/*
 * Adds press, long-press and drag-to-reorder behavior to a GridView through its touch listener. A
 * press schedules a delayed runnable; if no release or cancel arrives within the delay, the
 * runnable vibrates, sets the long-press flag and starts a platform drag of the child under the
 * finger. It first installs drag listeners on every visible child. A release before the delay
 * cancels the runnable and reports a click through onItemClicked. A drop onto another child moves
 * the dragged item within the adapter's own list, refreshes the adapter and passes the list to
 * onItemDragged. While locked, touches are ignored and no pending long press survives lock().
 */
package fr.braratec.octodroid.ui.dragndrop;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;

/**
 * Generic class that gives drag and drop feature to GridView's items.
 *
 * @param <ITEM>   Type of adapter's items.
 * @param <ADAPTER> Type of customized adapter.
 * @param <HOLDER>  Type of customized holder.
 *
 */
public abstract class DragAndDropListener<ITEM extends DragAndDropItem, ADAPTER extends DragAndDropAdapter<ITEM>, HOLDER extends DragAndDropHolder<ITEM>> implements View.OnTouchListener {

    /**
     * The finger must stay down this long, in milliseconds, before the press turns into a drag.
     */
    private final static int LONG_PRESS_DELAY_MS        = 700;
    /**
     * Passed to smoothScrollByOffset, which counts adapter positions, not pixels.
     */
    private final static int MOVE_LOCATION_OFFSET       =  10;
    /**
     * Distance in pixels from the grid's top or bottom edge within which a drag scrolls the grid.
     */
    private final static int MOVE_LOCATION_THRESHOLD    = 200;

    private Handler     mHandler;
    private Context     mContext;
    private Vibration   mVibration;

    /**
     * Set by the runnable and read on release, so the release that ends a long press is not also
     * reported as a click.
     */
    private boolean mLongPressDetected;
    /**
     * While true, onTouch ignores every action and always returns false.
     */
    private boolean mLocked;

    /**
     * Null until the first press, then the most recent scheduled runnable, kept so release, cancel
     * and lock can remove it from the handler.
     */
    @Nullable
    private LongPressRunnable mLongPressRunnable;

    /**
     * Constructor.
     *
     * @param pContext The caller context.
     */
    protected DragAndDropListener(Context pContext) {
        mContext    = pContext;
        // A no-argument Handler binds to the current thread's Looper, so the listener must be
        // built on the thread that delivers the touches.
        mHandler   = new Handler();
        mVibration  = new Vibration(pContext);
    }


    /**
     * Lock the drag'n drop feature.
     */
    public void lock() {
        // Clearing the flag and the pending runnable means a press in progress neither becomes a
        // drag nor has its release skipped after unlocking.
        mLocked = true;
        mLongPressDetected = false;
        if (mLongPressRunnable != null) {
            mHandler.removeCallbacks(mLongPressRunnable);
        }
    }

    /**
     * Unlock the drag'n drop feature.
     */
    public void unlock() {
        // Only re-enables handling; a press already ignored while locked is not picked up again.
        mLocked = false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!mLocked) {
                // Returning true on down also keeps the GridView's own onTouchEvent from handling
                // this event.
                consumed = actionPress(v, event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!mLocked) {
                consumed = actionRelease(v, event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (!mLocked) {
                // A cancelled gesture clears both the flag and the pending runnable, so the next
                // press starts fresh.
                mLongPressDetected = false;
                if (mLongPressRunnable != null) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                }
            }
        }

        // Move and all other actions fall through and return false.
        return consumed;
    }


    private boolean actionPress(View v, MotionEvent event) {
        // A new runnable per press captures this view and a copy of the down event.
        mLongPressRunnable = new LongPressRunnable(v, event);
        mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_DELAY_MS);

        return true;
    }

    /**
     * Runs from the runnable after the delay. Its boolean result is not read there and is always
     * false.
     */
    private boolean actionLongPress(View v, MotionEvent event) {
        final GridView  gridView            = (GridView)v;
        Point           relativeTouchPosition	= getRelativePosition(v, event);
        int				position				= gridView.pointToPosition(relativeTouchPosition.x, relativeTouchPosition.y);

        // pointToPosition returns INVALID_POSITION when the point hits no item, so a long press on
        // empty grid space starts no drag.
        if(position > GridView.INVALID_POSITION) {
            // Only children currently laid out get a drag listener, so items scrolled into view
            // during the drag cannot act as drop targets.
            setDragListenerOnItems(gridView);

            // Converts the adapter position into a child index: with the first visible position at
            // 12 and a touch on position 14, child 2 is used.
            position -= gridView.getFirstVisiblePosition();
            View dragView = gridView.getChildAt(position);
            // Each child's tag must hold a HOLDER; the drop handler relies on the same tag.
            HOLDER dragViewHolder = (HOLDER)dragView.getTag();

            // The clip carries the item name, while the drop handler identifies the dragged view
            // through the local state instead.
            ClipData data = ClipData.newPlainText("DragData", dragViewHolder.item.name);

            // startDragAndDrop exists from API 24; older releases use startDrag. Both pass
            // dragView as local state, which the drop listeners compare with their own view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dragView.startDragAndDrop(data, new View.DragShadowBuilder(dragView), dragView, 0);
            } else {
                dragView.startDrag(data, new View.DragShadowBuilder(dragView), dragView, 0);
            }
        }

        return false;
    }

    private boolean actionRelease(View v, MotionEvent event) {
        // A release on an item, or one that ends a long press, counts as consumed.
        boolean consumed = true;

        if (mLongPressRunnable != null) {
            mHandler.removeCallbacks(mLongPressRunnable);
        }
        // After a long press the release only clears the flag, even when no drag started because
        // the press was over empty space.
        if (mLongPressDetected) {
            mLongPressDetected = false;
        } else {
            GridView gridView = (GridView)v;
            Point relativeTouchPosition = getRelativePosition(v, event);
            int position = gridView.pointToPosition(relativeTouchPosition.x, relativeTouchPosition.y);
            if(position > GridView.INVALID_POSITION) {
                onItemClicked(position);
            } else {
                // Releasing on empty space reports not consumed and fires no click.
                consumed = false;
            }
        }
        return consumed;
    }


    private void setDragListenerOnItems(final GridView gridView) {
        // The grid height is captured once when the drag starts and reused for every location
        // event.
        final int heightGrid = gridView.getMeasuredHeight();
        int nbItem = gridView.getChildCount();

        for(int i = 0 ; i < nbItem ; i++) {
            View curr = gridView.getChildAt(i);

            curr.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View iv, DragEvent event) {
                    boolean consumed = true;

                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                        {
                            // At drag start only the dragged view itself gets the highlight color.
                            if(event.getLocalState() == iv) {
                                iv.setBackgroundColor(ThemeManager.getColorEquivalence(mContext, R.color.color_level_5_alpha_DD, AppConfig.getThemeIndex()));
                            }
                            break;
                        }

                        case DragEvent.ACTION_DRAG_ENTERED:
                        {
                            // The dragged view keeps its own highlight; any other child entered
                            // vibrates and takes the drop-target color.
                            if(event.getLocalState() == iv) {
                                iv.setBackgroundColor(ThemeManager.getColorEquivalence(mContext, R.color.color_level_5_alpha_DD, AppConfig.getThemeIndex()));
                            } else {
                                mVibration.small();
                                iv.setBackgroundColor(ThemeManager.getColorEquivalence(mContext, R.color.color_level_8_alpha_88, AppConfig.getThemeIndex()));
                            }
                            break;
                        }

                        case DragEvent.ACTION_DRAG_LOCATION:
                        {
                            // Scroll the grid when the drag gets close to its bottom or top edge
                            Point relativeTouchPosition = getTouchPositionFromDragEvent(gridView, iv, event);
                            // With heightGrid 1000: at y 850, 1000-850=150 is under 200, so the
                            // grid scrolls forward by 10 positions; at y 150, 1000-150=850 is over
                            // 800, so it scrolls back. The second test reduces to y < 200.
                            if (heightGrid - relativeTouchPosition.y < MOVE_LOCATION_THRESHOLD) {
                                gridView.smoothScrollByOffset(MOVE_LOCATION_OFFSET);
                            } else if (heightGrid - relativeTouchPosition.y > heightGrid - MOVE_LOCATION_THRESHOLD) {
                                gridView.smoothScrollByOffset(-MOVE_LOCATION_OFFSET);
                            }
                            break;
                        }

                        case DragEvent.ACTION_DRAG_EXITED:
                        {
                            // Leaving a child removes its highlight.
                            iv.setBackgroundColor(ThemeManager.getColorEquivalence(mContext, android.R.color.transparent, AppConfig.getThemeIndex()));
                            break;
                        }

                        case DragEvent.ACTION_DRAG_ENDED:
                        {
                            // Drag end reaches every child with a listener, so all highlights are
                            // cleared whether or not a drop happened.
                            iv.setBackgroundColor(ThemeManager.getColorEquivalence(mContext, android.R.color.transparent, AppConfig.getThemeIndex()));
                            break;
                        }

                        case DragEvent.ACTION_DROP:
                        {
                            // Dropping a view on itself changes nothing and reports not consumed.
                            if(event.getLocalState() == iv) {
                                consumed = false;
                            } else {
                                View view 		= (View)event.getLocalState();
                                ITEM dragItem	= ((HOLDER)view.getTag()).item;
                                GridView gv 	= (GridView)view.getParent();
                                ADAPTER adapter	= (ADAPTER)gv.getAdapter();
                                // The adapter's own list is reordered in place, so the adapter and
                                // onItemDragged see the same object.
                                ArrayList<ITEM> items = adapter.getItems();

                                ITEM dropItem = ((HOLDER)iv.getTag()).item;
                                // The drop index is taken before removal. With [A,B,C,D], dragging
                                // A onto C gives 2; removing A leaves [B,C,D], and inserting at 2
                                // gives [B,C,A,D]. Dragging D onto B gives [A,D,B,C], so forward
                                // moves land after the target and backward moves land before it.
                                int dropId = items.indexOf(dropItem);

                                items.remove(dragItem);
                                items.add(dropId, dragItem);

                                // Redraws the grid with the new order before subclasses are
                                // notified.
                                adapter.notifyDataSetChanged();

                                onItemDragged(items);
                            }
                            break;
                        }

                        default:
                            // Returning false for other drag actions leaves them unhandled by this
                            // child.
                            consumed = false;
                            break;
                    }
                    return consumed;
                }
            });
        }
    }


    /**
     * Returns the relative position of touch movement on a specific view.
     *
     * @param pView   The target view.
     * @param pEvent  The touch movement event.
     *
     * @return A point which represents the relative position of touch movement.
     */
    private Point getRelativePosition(View pView, MotionEvent pEvent) {
        int[] pos = new int[2];

        pView.getLocationOnScreen(pos);

        float absX = pEvent.getRawX();
        float absY = pEvent.getRawY();
        // Subtracting the view's on-screen origin from the raw screen coordinates gives
        // view-relative coordinates: with the view at (0,300) and raw (120.7,450.2), the cast
        // yields (120,150).
        float relX = absX - pos[0];
        float relY = absY - pos[1];

        return new Point((int) relX, (int) relY);
    }

    /**
     * Returns the relative position of touch from drag event.
     *
     * @param gridView  The grid containing the item.
     * @param view      The item receiving the drag event.
     * @param dragEvent The drag event.
     * @return The touch position relative to the grid.
     */
    private Point getTouchPositionFromDragEvent(View gridView, View view, DragEvent dragEvent) {
        Rect rItem = new Rect();
        int[] locationGridView = new int[2];
        gridView.getLocationOnScreen(locationGridView);

        view.getGlobalVisibleRect(rItem);
        // The drag event's x and y are relative to the receiving child. The code adds the child's
        // visible-rect origin and subtracts the grid's screen location: child top 500, event y 40
        // and grid top 300 give y 240.
        return new Point(rItem.left + Math.round(dragEvent.getX()) - locationGridView[0], rItem.top + Math.round(dragEvent.getY()) - locationGridView[1]);
    }
    

    /**
     * Called when an item has been clicked.
     *
     * @param pPosition The position of the item in the adapter.
     */
    protected abstract void onItemClicked(int pPosition);


    /**
     * Called when an item has been dragged.
     *
     * @param pItems The new list of items.
     */
    protected abstract void onItemDragged(ArrayList<ITEM> pItems);

    /**
     * The long press runnable class.
     */
    private class LongPressRunnable implements Runnable {

        /**
         * Captured at press time and used later by actionLongPress.
         */
        private final View        v;
        private final MotionEvent event;

        LongPressRunnable(View v, MotionEvent event) {
            this.v      = v;
            // A copy: the framework recycles the event once it has been dispatched.
            this.event  = MotionEvent.obtain(event);
        }

        /**
         * Runs on the handler's thread once the delay ends without a release, cancel or lock.
         */
        @Override
        public void run() {
            mVibration.small();

            // Set before actionLongPress, so the coming release is skipped as a click even when no
            // item lies under the finger.
            mLongPressDetected = true;
            actionLongPress(v, event);
        }
    }
}
