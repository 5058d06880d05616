/*
 * Shows a list of texts one after another in a text view, fading each one in, holding it for a
 * delay taken from layout attributes, then fading it out. startAnimation sets the current text.
 * When there is more than one text, it posts a delayed fade-out whose end listener advances the
 * position, wrapping to the first, and calls startAnimation again, so the cycle runs until
 * stopped. Attaching to a window starts the cycle and detaching stops it. A null or empty list
 * falls back to a single disconnected-state string, which is shown without animation.
 */
package fr.braratec.octodroid.ui.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fr.braratec.octodroid.R;

public class DefaultFadingTextView extends DefaultTextView
{
    private Animation mAnimIn, mAnimOut;
    private Handler mHandler;
    /**
     * Never null or empty after init, because setTexts puts the fallback string in place for those
     * inputs.
     */
    private CharSequence[] mTexts;
    /**
     * Index of the text being shown; it can pass the end of the array after setTexts without
     * reset, which startAnimation corrects.
     */
    private int mPosition;
    /**
     * Gates the loop: a fade-out that ends while this is false does not start the next text.
     */
    private boolean mIsShown;

    private int mChangeDelay;


    public DefaultFadingTextView(Context context)
    {
        super(context);
        init(context, null);
    }

    public DefaultFadingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public DefaultFadingTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DefaultFadingTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mIsShown = true;
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cleared before stopping so that a fade-out ending during teardown does not restart the
        // cycle.
        mIsShown = false;
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        mAnimIn = AnimationUtils.loadAnimation(context, R.anim.title_bar_anim_in);
        mAnimOut = AnimationUtils.loadAnimation(context, R.anim.title_bar_anim_out);
        mHandler = new Handler();
        mIsShown = true;

        mTexts = new String[1];
        mTexts[0] = getContext().getString(R.string.printer_state_octo_disconnected);

        if (attrs != null)
        {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FadingTextView);
            // Display time is the timeout attribute (default 5000, sign dropped) plus the long
            // animation time. For example, 5000 + 500 gives 5500 ms. Without attrs, the delay
            // stays 0.
            mChangeDelay = Math.abs(a.getInteger(R.styleable.FadingTextView_timeout, 5000));
            mChangeDelay = mChangeDelay + getResources().getInteger(android.R.integer.config_longAnimTime);
            a.recycle();
        }
    }

    public void setTexts(@Nullable final String[] texts, final boolean reset)
    {
        if(texts == null || texts.length == 0)
        {
            mTexts = new String[1];
            mTexts[0] = getContext().getString(R.string.printer_state_octo_disconnected);
        }
        else
        {
            mTexts = texts;
        }

        // Without reset, the running cycle picks up the new array at its next step.
        if(reset)
        {
            stopAnimation();
            mPosition = 0;
            startAnimation();
        }
    }
    public int getCount()
    {
        return mTexts != null ? mTexts.length : 0;
    }

    protected void startAnimation()
    {
        // Texts set again without reset may be fewer than the position: start again at the first.
        if(mPosition >= mTexts.length)
        {
            mPosition = 0;
        }
        this.setText(mTexts[mPosition]);

        if(mTexts.length > 1)
        {
            startAnimation(mAnimIn);

            // The fade-out runs after mChangeDelay milliseconds; stopAnimation removes this
            // callback if it has not run yet.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startAnimation(mAnimOut);
                    // The listener goes on the view's current animation, which is the fade-out
                    // just started, and replaces the one set in the previous cycle.
                    getAnimation().setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            if (mIsShown)
                            {
                                // Wraps to the first text after the last: with three texts,
                                // position 2 goes back to 0.
                                if (mPosition >= mTexts.length - 1)
                                {
                                    mPosition = 0;
                                }
                                else
                                {
                                    mPosition++;
                                }
                                startAnimation();
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });
                }
            }, mChangeDelay);
        }
    }

    private void stopAnimation()
    {
        // A null token removes every pending callback and message on this handler, including the
        // delayed fade-out.
        mHandler.removeCallbacksAndMessages(null);
        if(getAnimation() != null)
        {
            getAnimation().cancel();
        }
    }
}
