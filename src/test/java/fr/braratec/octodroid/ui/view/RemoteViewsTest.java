package fr.braratec.octodroid.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.braratec.octodroid.ui.transformer.ParallaxPagerTransformer;
import fr.braratec.octodroid.ui.view.image.HeaderImageView;

/**
 * The custom views as a layout hosts them: measured, drawn and touched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteViewsTest
{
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
        inner.layout(0, 0, 200, 200);

        final ParallaxPagerTransformer transformer = new ParallaxPagerTransformer(inner.getId());
        transformer.transformPage(page, 0.5f);
        assertEquals(-50f, inner.getTranslationX(), 0.001f);
        transformer.transformPage(page, -0.25f);
        assertEquals(25f, inner.getTranslationX(), 0.001f);
        // Pages off screen are left as they are.
        transformer.transformPage(page, 1f);
        assertEquals(25f, inner.getTranslationX(), 0.001f);
    }
}
