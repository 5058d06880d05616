/*
 * Gives ViewPager pages a parallax effect. On each page within one page width of the centre, the
 * child view with the given id slides against the scroll by half its own width per unit of page
 * offset.
 */
package fr.braratec.octodroid.ui.transformer;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPagerTransformer implements ViewPager.PageTransformer
{
    private int viewId;

    public ParallaxPagerTransformer(int viewId)
    {
        this.viewId = viewId;
    }


    @Override
    public void transformPage(@NonNull View view, float position)
    {
        View progressImage = view.findViewById(viewId);

        // Pages at -1 or beyond, or at 1 or beyond, are fully off screen and left untouched, as
        // are pages lacking the view.
        if (progressImage != null && position > -1 && position < 1)
        {
            float finalWidth = progressImage.getWidth();

            // Example: a 400 px image at position 0.5 gives value 200, so it is shifted by -100
            // px.
            float value = finalWidth * position;

            // Inner view moves at half the page speed
            progressImage.setTranslationX(-value*0.5f);

            float final_translate = view.getWidth() - 0;
            float new_translate = final_translate / view.getWidth();

            if(position == 0)
            {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
            else
            {
                view.setScaleX(new_translate);
                view.setScaleY(new_translate);
            }
        }
    }
}
