/*
 * Draws a round progress ring and, on screens whose window has a bottom inset (a flat "chin"), a
 * horizontal bar along that edge that fills as the ring passes across it. Nothing is drawn until
 * onApplyWindowInsets records the chin, loads settings and calls init, which sizes the ring,
 * builds paints through initPaints and, for a chin, computes the bar geometry and an overlay mask
 * through createWindowFrame. setProgress takes a value on a 0–1000 scale, turns it into a sweep
 * angle and a chin fill through computeChinProgress, then invalidates. onDraw paints the
 * background, the tracks and fills, then the mask on top.
 */
package fr.braratec.printoid.wear.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.ui.ThemeManager;

public class CircularProgress extends View {

    /**
     * In drawArc, -90 degrees is 12 o'clock, so the sweep starts at the top and runs clockwise.
     */
    private static final float START_ANGLE = -90;

    private SharedPreferences mSettings;
    private RectF             mCircleBounds;
    private Paint             mCircularBackgroundPaint;
    private Paint             mCircleProgressPaint;
    private boolean           mHasChin;

    private boolean mCanDraw;

    private int mChinHeight;
    private int mChinBoundX1;
    private int mChinBoundX2;
    private int mChinBoundY;
    private int mCircleProgressStroke;
    private int mChinProgressStroke;

    private Paint  mChinProgressPaint;
    private Paint  mChinBackgroundPaint;
    private Bitmap mWindowFrame;

    /**
     * Sweep in degrees, 0 to 360 for progress 0 to 1000; setProgress does not clamp it.
     */
    private float mProgressAngle = 0;

    /**
     * Chin fill on the same 0–1000 scale, produced by computeChinProgress.
     */
    private float mProgressChin = 0;

    /**
     * Ring progress values, in 0–1000 units, between which the chin bar fills.
     */
    private float mChinProgressStart;
    private float mChinProgressStop;
    private float mMinChinProgress;

    public CircularProgress(Context context) {
        super(context);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {

        // Any bottom inset counts as a chin, and its pixel height sets the bar position. Each call
        // reruns init, rebuilding paints and the mask.
        mHasChin = insets.getSystemWindowInsetBottom() > 0;
        mChinHeight = insets.getSystemWindowInsetBottom();

        // Must be set before init, because initPaints and createWindowFrame read "theme-index"
        // from it.
        mSettings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        init();

        return super.onApplyWindowInsets(insets);
    }

    private void init() {

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sides take the larger display dimension, so the view is laid out as a square; a
        // 320x290 display gives 320x320.
        int width = Math.max(dm.widthPixels, dm.heightPixels);
        int height = Math.max(dm.widthPixels, dm.heightPixels);

        mCircleProgressStroke = getResources().getDimensionPixelSize(R.dimen.circular_progress_stroke);
        mChinProgressStroke = getResources().getDimensionPixelSize(R.dimen.chin_progress_stroke);

        initPaints();

        // The inset of half a stroke keeps the path-centred stroke inside the view.
        mCircleBounds = new RectF(mCircleProgressStroke/2, mCircleProgressStroke/2, width-mCircleProgressStroke/2, height-mCircleProgressStroke/2);

        if (mHasChin) {

            createWindowFrame(width, height);

            // DRAW ACCURATE PROGRESS CHIN
            int radius = width / 2;
            int chinBoundY1 = height - mChinHeight;
            int chinBoundY2 = chinBoundY1 - mChinProgressStroke;

            // Pythagoras gives the half-width of the circle's chord at the bar's upper edge, which
            // lies radius - stroke - chinHeight below the centre. With radius 160, stroke 8 and
            // chin 30, that distance is 122 and the half-width is 103.
            int chinBoundX = (int) Math.sqrt(Math.pow(radius, 2) - Math.pow(radius - mChinProgressStroke - mChinHeight, 2));

            // X2 is the left end and X1 the right end; the example gives 57 and 263.
            mChinBoundX2 = (width - chinBoundX * 2) / 2;
            mChinBoundX1 = width - mChinBoundX2;
            mChinBoundY = (chinBoundY1 + chinBoundY2) / 2;

            // Half-angle, in degrees from the bottom, at which the inner ring edge reaches the bar
            // height, widened by 30 percent. In the example, acos(122/152) is about 36.6°, or
            // 47.6° after widening. That maps to a start near 368 and a stop near 632, centred on
            // 500 at the bottom.
            double angle = Math.acos((double) (radius - mChinProgressStroke - mChinHeight) / (radius - mCircleProgressStroke)) * 360 / (2 * Math.PI);
            angle *= 1.30;
            mChinProgressStart = (float) ((180 - angle) * 1000 / 360);
            mChinProgressStop = (float) ((180 + angle) * 1000 / 360);

            // Smallest visible fill, about 1.7 ring strokes of bar length; in the example,
            // 1000*8*1.7/206 is about 66.
            mMinChinProgress = 1000 * mCircleProgressStroke * 1.7f / (chinBoundX * 2);
        }

        mCanDraw = true;

        invalidate();
    }

    private void initPaints() {

        mCircleProgressPaint = new Paint();
        mCircleProgressPaint.setColor(ThemeManager.getColorEquivalence(getContext(), R.color.circular_progress_color, mSettings.getInt("theme-index", 0)));
        mCircleProgressPaint.setStrokeWidth(mCircleProgressStroke);
        mCircleProgressPaint.setStyle(Paint.Style.STROKE);
        mCircleProgressPaint.setAntiAlias(true);
        mCircleProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        mCircularBackgroundPaint = new Paint();
        mCircularBackgroundPaint.setColor(ThemeManager.getColorEquivalence(getContext(), R.color.circular_progress_bg_color, mSettings.getInt("theme-index", 0)));
        mCircularBackgroundPaint.setStrokeWidth(mCircleProgressStroke);
        mCircularBackgroundPaint.setStyle(Paint.Style.STROKE);
        mCircularBackgroundPaint.setAntiAlias(true);
        mCircularBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        if (mHasChin) {
            mChinProgressPaint = new Paint();
            mChinProgressPaint.setColor(ThemeManager.getColorEquivalence(getContext(), R.color.circular_progress_color, mSettings.getInt("theme-index", 0)));
            mChinProgressPaint.setStrokeWidth(mChinProgressStroke);
            mChinProgressPaint.setStyle(Paint.Style.STROKE);
            mChinProgressPaint.setAntiAlias(true);
            mChinProgressPaint.setStrokeCap(Paint.Cap.ROUND);

            mChinBackgroundPaint = new Paint();
            mChinBackgroundPaint.setColor(ThemeManager.getColorEquivalence(getContext(), R.color.circular_progress_bg_color, mSettings.getInt("theme-index", 0)));
            mChinBackgroundPaint.setStrokeWidth(mChinProgressStroke);
            mChinBackgroundPaint.setStyle(Paint.Style.STROKE);
            mChinBackgroundPaint.setAntiAlias(true);
            mChinBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    protected void createWindowFrame(float width, float height) {

        // ARGB_8888 keeps an alpha channel, so the cleared circle stays transparent.
        mWindowFrame = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(mWindowFrame);

        RectF outerRectangle = new RectF(0, 0, width, height);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.getColorEquivalence(getContext(), R.color.background_color, mSettings.getInt("theme-index", 0)));

        osCanvas.drawRect(outerRectangle, paint);

        paint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source clears every pixel inside the circle. Only the corners
        // outside it keep the background colour, and these hide the bar ends that stick out past
        // the round edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        osCanvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Stays false until insets are applied and init() has run, which also reads mSettings.
        if (!mCanDraw) return;

        // Repaints the whole square with the theme background on every frame.
        canvas.drawColor(ThemeManager.getColorEquivalence(getContext(), R.color.background_color, mSettings.getInt("theme-index", 0)));

        if (mHasChin) {
            // The bar track is drawn before the ring, so the ring's strokes cover it where they
            // overlap.
            canvas.drawLine(mChinBoundX1, mChinBoundY, mChinBoundX2, mChinBoundY, mChinBackgroundPaint);
        }
        canvas.drawArc(mCircleBounds, START_ANGLE, 360, false, mCircularBackgroundPaint);
        canvas.drawArc(mCircleBounds, START_ANGLE, mProgressAngle, false, mCircleProgressPaint);


        if (mHasChin) {
            if (mProgressChin > 0) {
                int chinWidth = mChinBoundX1 - mChinBoundX2;
                // The fill grows from the right end leftwards, as the clockwise ring crosses the
                // bottom right to left. In the example, a fill of 500 ends at 263 - 103 = 160.
                int chinBoundMax = (int) (mChinBoundX1 - mProgressChin / 1000f * chinWidth);
                canvas.drawLine(mChinBoundX1, mChinBoundY, chinBoundMax, mChinBoundY, mChinProgressPaint);
            }
            // Drawn last so the mask covers everything outside the circle.
            canvas.drawBitmap(mWindowFrame, 0, 0, null);
        }
    }

    public void setProgress(float progress) {

        // For example, 250 gives a 90 degree sweep.
        mProgressAngle = 360 * progress / 1000;
        if (mHasChin) {
            mProgressChin = computeChinProgress(progress);
        }

        invalidate();
    }

    private float computeChinProgress(float progress) {

        // Past the stop the bar is full, before the start it is empty, and between them the value
        // is rescaled linearly. For example, 500 gives 1000*132.2/264.4 = 500, while 370 gives 8,
        // which is raised to the 66 floor.
        if (progress > mChinProgressStop) {
            // Last fill
            progress = 1000;
        } else if (progress < mChinProgressStart) {
            progress = 0;
        } else {

            // Mapping 0-1000 progress to a [mChinProgressStart,mChinProgressStop] range.
            progress = (int) (1000 * (progress - mChinProgressStart) / (mChinProgressStop - mChinProgressStart));

            // Panic for stroke on weak progression
            if (progress < mMinChinProgress) {
                // The floor keeps the round-capped stroke from showing as a dot just after the bar
                // starts.
                progress = (int) mMinChinProgress;
            }
        }
        // The cast above truncates the value, so it is whole except at the fixed ends 0 and 1000.
        return progress;
    }
}
