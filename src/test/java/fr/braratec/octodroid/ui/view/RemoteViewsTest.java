/*
 * Hosts the app's custom views the way a layout would and checks what they show: the header's
 * measured size, the parallax shift of a page's inner view, the circled icon's bounds, tint and
 * alpha across states, the timed cycling of fading texts, and drag-and-drop reordering on a grid.
 * Time-based cases advance the paused main looper in steps and draw between steps, then compare
 * what the view displays.
 */
package fr.braratec.octodroid.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropAdapter;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropHolder;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropItem;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropListener;
import fr.braratec.octodroid.ui.transformer.ParallaxPagerTransformer;
import fr.braratec.octodroid.ui.view.image.CircledIconView;
import fr.braratec.octodroid.ui.view.image.HeaderImageView;
import fr.braratec.octodroid.ui.view.text.DefaultFadingTextView;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * The custom views as a layout hosts them: measured, drawn and touched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteViewsTest
{
    /**
     * A fresh, fully set-up activity per test, whose content frame hosts the views that must be
     * attached.
     */
    private Activity mActivity;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void headerKeepsItsRatioWhateverTheHeightOffered()
    {
        final HeaderImageView header = new HeaderImageView(mActivity);
        header.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(1080, header.getMeasuredWidth());
        // The exact 100 px height offered is overridden: a 1080 width yields 630, a height of 7/12
        // of the width.
        assertEquals(630, header.getMeasuredHeight());
    }

    @Test
    public void parallaxMovesTheInnerViewAtHalfThePageSpeed()
    {
        final FrameLayout page = new FrameLayout(mActivity);
        final View inner = new View(mActivity);
        inner.setId(View.generateViewId());
        page.addView(inner);
        page.layout(0, 0, 400, 400);
        // The inner view is 200 px wide inside a 400 px page, and the transformer finds it by the
        // generated id.
        inner.layout(0, 0, 200, 200);

        final ParallaxPagerTransformer transformer = new ParallaxPagerTransformer(inner.getId());
        transformer.transformPage(page, 0.5f);
        // The shift has the opposite sign to the page position and scales with it: position 0.5
        // gives -50 and -0.25 gives +25.
        assertEquals(-50f, inner.getTranslationX(), 0.001f);
        transformer.transformPage(page, -0.25f);
        assertEquals(25f, inner.getTranslationX(), 0.001f);
        // Pages off screen are left as they are.
        transformer.transformPage(page, 1f);
        // Position 1 leaves the +25 from the previous call in place.
        assertEquals(25f, inner.getTranslationX(), 0.001f);
    }

    /** Icon that records the tint and bounds it is drawn with. */
    private static class IconProbe extends Drawable
    {
        /**
         * Default colour of the last tint list set, or null when the tint was cleared or never
         * set.
         */
        Integer tint;

        @Override
        public void setTintList(ColorStateList tintList)
        {
            tint = tintList == null ? null : tintList.getDefaultColor();
        }

        /**
         * Drawing, alpha and colour filter are no-ops; only the tint and bounds matter to these
         * tests.
         */
        @Override
        public void draw(Canvas canvas)
        {
        }

        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Test
    public void circledIconCentresItsIconAndTintsItByState()
    {
        final CircledIconView view = new CircledIconView(mActivity);
        final IconProbe icon = new IconProbe();
        view.setIconDrawable(icon, 0xFF00FF00);
        // The canvas is 100 by 140, taller than it is wide.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888));

        view.draw(canvas);
        // The icon is a 45 px square centred at 49.5, 69.5, the middle of the 100 by 140 canvas to
        // within half a pixel.
        assertEquals(new Rect(27, 47, 72, 92), icon.getBounds());
        assertEquals(Integer.valueOf(0xFF00FF00), icon.tint);
        // Released and enabled, the icon carries the tint given to setIconDrawable, and the view
        // is drawn at 0.8 alpha.
        assertEquals(0.8f, view.getAlpha(), 0.001f);

        view.setPressed(true);
        view.draw(canvas);
        // The pressed state swaps in the pressed colour, looked up through ThemeManager for the
        // current theme index.
        final int pressed = ThemeManager.getColorEquivalence(mActivity, R.color.circled_icon_pressed_color, AppConfig.getThemeIndex());
        assertEquals(Integer.valueOf(pressed), icon.tint);

        view.setEnabled(false);
        view.draw(canvas);
        final int disabled = ThemeManager.getColorEquivalence(mActivity, R.color.circled_icon_disabled_color, AppConfig.getThemeIndex());
        assertEquals(Integer.valueOf(disabled), icon.tint);
        // The disabled colour must be a real colour and differ from the pressed one; otherwise the
        // assertion above could pass on a leftover tint.
        assertNotEquals(0, disabled);
        assertNotEquals(disabled, pressed);
    }

    @Test
    public void circledIconWithoutTintIsDrawnUntintedOnceReleased()
    {
        final CircledIconView view = new CircledIconView(mActivity);
        final IconProbe icon = new IconProbe();
        // A tint of 0 means no tint colour is supplied.
        view.setIconDrawable(icon, 0);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.setPressed(true);
        view.draw(canvas);
        view.setPressed(false);
        view.draw(canvas);
        // After a press and release the icon ends with no tint list, so the pressed colour is not
        // left behind.
        assertNull(icon.tint);
    }

    @Test
    public void fadingTextsCycleAfterTheirDisplayTime()
    {
        // The timeout attribute sets each text's display time, 1000 here.
        final DefaultFadingTextView view = new DefaultFadingTextView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.timeout, "1000").build());
        final ViewGroup root = mActivity.findViewById(android.R.id.content);
        root.addView(view);
        // Before any texts are set, the view shows the disconnected printer state string.
        assertEquals(mActivity.getString(R.string.printer_state_octo_disconnected), view.getText().toString());

        view.setTexts(new String[] {"one", "two", "three"}, true);
        final List<String> shown = new ArrayList<>();
        shown.add(view.getText().toString());
        // Runs up to 40 steps of 250 ms, which is 10 s of looper time, and stops once four entries
        // are seen; each step also draws the root, so the view goes through a drawing pass as it
        // would on screen.
        for (int i = 0; i < 40 && shown.size() < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            root.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
            final String text = view.getText().toString();
            // Only changes are kept, so a text seen over several steps is recorded once; four
            // entries prove the cycle wraps back to the first text.
            if (!text.equals(shown.get(shown.size() - 1)))
            {
                shown.add(text);
            }
        }
        assertEquals(Arrays.asList("one", "two", "three", "one"), shown);

        // One text stays without any animation.
        view.setTexts(null, true);
        // Null texts bring back the default disconnected string.
        assertEquals(mActivity.getString(R.string.printer_state_octo_disconnected), view.getText().toString());
    }

    @Test
    public void fewerFadingTextsWithoutResetShowTheFirstOnReattach()
    {
        final DefaultFadingTextView view = new DefaultFadingTextView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.timeout, "1000").build());
        final ViewGroup root = mActivity.findViewById(android.R.id.content);
        root.addView(view);
        view.setTexts(new String[] {"one", "two", "three"}, true);
        // Advances until the last of three texts shows, so the view's position is past the end of
        // the one-text list set next.
        for (int i = 0; i < 40 && !"three".equals(view.getText().toString()); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            root.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        }
        // With false, the position is not reset; after reattaching, the view must still show the
        // single text rather than index beyond it.
        view.setTexts(new String[] {"only"}, false);
        root.removeView(view);
        root.addView(view);
        assertEquals("only", view.getText().toString());
    }

    private static class Item extends DragAndDropItem
    {
        /**
         * Minimal concrete item: name and position go to the base class, and the adapter and drag
         * callback read the name back.
         */
        Item(String name, int position)
        {
            super(name, position);
        }
    }

    @Test
    public void dragAndDropReordersTheGridAndClicksWithoutLongPress()
    {
        // Four items fill one row of four 100 px cells across the 400 px grid: A spans x 0 to 100,
        // B 100 to 200, C 200 to 300 and D 300 to 400.
        final ArrayList<Item> items = new ArrayList<>(Arrays.asList(new Item("A", 0), new Item("B", 1), new Item("C", 2), new Item("D", 3)));
        final GridView grid = new GridView(mActivity);
        grid.setNumColumns(4);
        grid.setAdapter(new DragAndDropAdapter<Item>(items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final TextView view = new TextView(parent.getContext());
                view.setText(getItem(position).name);
                view.setLayoutParams(new GridView.LayoutParams(100, 100));
                // The tag pairs each cell view with its item through a holder.
                final DragAndDropHolder<Item> holder = new DragAndDropHolder<>();
                holder.item = getItem(position);
                view.setTag(holder);
                return view;
            }
        });
        final List<String> dragged = new ArrayList<>();
        final List<Integer> clicked = new ArrayList<>();
        final DragAndDropListener<Item, DragAndDropAdapter<Item>, DragAndDropHolder<Item>> listener =
                new DragAndDropListener<Item, DragAndDropAdapter<Item>, DragAndDropHolder<Item>>(mActivity)
        {
            @Override
            protected void onItemClicked(int position)
            {
                clicked.add(position);
            }

            @Override
            protected void onItemDragged(ArrayList<Item> newItems)
            {
                for (Item item : newItems)
                {
                    dragged.add(item.name);
                }
            }
        };
        // The listener receives raw touches on the grid and decides between a click and a drag
        // itself.
        grid.setOnTouchListener(listener);
        final ViewGroup root = mActivity.findViewById(android.R.id.content);
        root.addView(grid, new FrameLayout.LayoutParams(400, 400));
        // Lets layout run so the grid has child views and a screen position before events are
        // aimed at it.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] at = new int[2];
        grid.getLocationOnScreen(at);

        // A short press on C is a click.
        final long t = SystemClock.uptimeMillis();
        // x 250 falls in the third cell, so this short press clicks position 2, which is C.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 250, at[1] + 50, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + 250, at[1] + 50, 0));
        assertEquals(Arrays.asList(2), clicked);

        // A long press on A starts the drag, though the framework recycles the pressed event for
        // the next input meanwhile; dropping it on C puts it after C.
        final MotionEvent press = MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0);
        grid.dispatchTouchEvent(press);
        // Recycling right after dispatch mimics the framework reusing the event; the listener must
        // not rely on the press object afterwards.
        press.recycle();
        // Obtained but never dispatched, it can reuse the recycled instance and overwrite its
        // coordinates with y 390, below the grid's single row.
        MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, at[0] + 50, at[1] + 390, 0);
        // 800 ms of looper time passes the platform's default long-press delay, so the drag starts
        // from A.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // DragEvent has no public factory, so the drop is built by reflection: the drop action,
        // with A's view as local state, delivered straight to C's view.
        final DragEvent drop = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mLocalState", grid.getChildAt(0));
        grid.getChildAt(2).dispatchDragEvent(drop);
        // The callback receives the full new order: A leaves index 0 and lands right after C.
        assertEquals(Arrays.asList("B", "C", "A", "D"), dragged);
        // Releasing after a drag adds no click; the list still holds only the earlier 2.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 50, 0));
        assertEquals(Arrays.asList(2), clicked);
    }
}
