/*
 * An image view whose height always follows its width at a 350/600 ratio, both when it is measured
 * and when a new size is reported.
 */
package fr.braratec.octodroid.ui.view.image;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class HeaderImageView extends AppCompatImageView
{
    // Constructors
    // =============

    public HeaderImageView(Context context)
    {
        super(context);
    }

    public HeaderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HeaderImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }



    // Methods
    // ========

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Keep a 600x350 ratio
        final int desiredWidth  = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Example: a 1080 px width gives 350*1080/600 = 630 px. The height spec is ignored.
        final int desiredHeight = 350 * desiredWidth / 600;

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        // The reported height is replaced by the same ratio, so the superclass always receives the
        // derived height.
        newHeight = 350 * newWidth / 600;
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }
}
