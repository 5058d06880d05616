/*
 * Turns the stock seek bar on its side: sizes and measure specs are swapped before the superclass
 * sees them, and the canvas is rotated before it draws. Touches are read here from the vertical
 * position, turned into progress, applied through setProgressAndThumb and reported to the
 * listener.
 */
package fr.braratec.printoid.wear.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn upright: the bottom is 0 and the top is the max. It handles its own touches and
 * reports them to its listener as a user change.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept here as well so the custom touch handling can call the listener directly.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out its track in the rotated frame, so it gets the sizes swapped.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Rotating by -90 degrees turns the horizontal drawing upright, and the shift by the
        // height moves it back inside the view's bounds.
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;

            // A cancel keeps the last tracked progress, unlike an up, which tracks the final point
            // first.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Sets the progress and moves the thumb to it.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Re-running the size logic with the current size makes the superclass place the thumb for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    private void trackTouch(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }

        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        // Distance from the bottom of the track over the track height, scaled to max: with height
        // 200, paddings of 10 and max 100, a touch at y 100 gives round(100 × 90 / 180) = 50.
        // Points above or below the track clamp to max or 0.
        int progress = Math.round(getMax() * fromBottom / height);
        progress = Math.max(0, Math.min(getMax(), progress));

        setProgressAndThumb(progress);
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, true);
        }
    }
}
