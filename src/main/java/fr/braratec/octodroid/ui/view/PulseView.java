/*
 * Draws a repeating pulse. start builds an endless animator whose value runs from 0 to 1; each
 * step is stored in mFraction and redraws the view, and onDraw turns that fraction into the disc's
 * radius and opacity. Starting again replaces the running animator, and detaching the view stops
 * it.
 */
package fr.braratec.octodroid.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import fr.braratec.octodroid.R;

/**
 * Loading animation: a disc that grows from the centre and fades out, over and over.
 */
public class PulseView extends View
{
    private static final long PULSE_DURATION_MS = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    /**
     * Stays 0 before start, which draws a disc of radius 0, so nothing shows.
     */
    private float mFraction;

    public PulseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.pulse_color));
    }

    public void start()
    {
        // Cancelling first keeps two animators from updating the view at once.
        stop();

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(PULSE_DURATION_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The disc grows quickly at first and slows as it fades.
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                mFraction = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stop()
    {
        if(mAnimator != null)
        {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final float maxRadius = Math.min(getWidth(), getHeight()) / 2f;

        // E.g. in a 200 by 100 view at fraction 0.5, the radius is 25 (half of 50) and the alpha
        // 127; using the smaller side keeps the disc inside the view.
        mPaint.setAlpha((int)(255 * (1f - mFraction)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * mFraction, mPaint);
    }
}
