// Stand-in for the wearable support library's DelayedConfirmationView: an image that, once started,
// reports onTimerFinished after the total time; a tap stops the timer and reports onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView
{
    public interface DelayedConfirmationListener
    {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;

    private final Runnable mFinish = new Runnable()
    {
        @Override
        public void run()
        {
            if (mListener != null)
            {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context)
    {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mHandler.removeCallbacks(mFinish);
                if (mListener != null)
                {
                    mListener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener)
    {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs)
    {
        mTotalTimeMs = totalTimeMs;
    }

    /**
     * No countdown ring is drawn here, unlike the library's view, which animates its progress;
     * only the callback after the total time is kept.
     */
    public void start()
    {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, mTotalTimeMs);
    }
}
