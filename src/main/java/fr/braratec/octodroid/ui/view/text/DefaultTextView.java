/*
 * TextView subclass that adds nothing to TextView: each constructor passes its arguments straight
 * to the matching TextView constructor, so it behaves like a TextView wherever it is used.
 */
package fr.braratec.octodroid.ui.view.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used for the app's own texts. It keeps the platform's default font; the four
 * constructors let DefaultFadingTextView and layouts create it.
 */
public class DefaultTextView extends TextView
{
    public DefaultTextView(Context context)
    {
        super(context);
    }

    public DefaultTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DefaultTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument TextView constructor exists from API level 21, so this constructor can
     * only run there.
     */
    public DefaultTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
