/*
 * Draws a background drawable as the largest square that fits the canvas, centred along the longer
 * side, with an optional icon at 45% of that square in its middle. Each draw tints the icon by
 * state: the theme's disabled colour when disabled, its pressed colour when pressed, otherwise the
 * caller's tint, or no tint when that tint is 0. setIconDrawable, setEnabled and setPressed each
 * invalidate, so onDraw reruns with the new state.
 */
package fr.braratec.octodroid.ui.view.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

public class CircledIconView extends View
{
    // Fields
    // =======

    private Drawable backgroundDrawable;

    @Nullable
    private Drawable iconDrawable;

    /**
     * Caller's icon colour. 0 means no custom tint, so fully transparent black cannot be used as a
     * tint.
     */
    private int iconTint;

    /**
     * Resolved once in init from the theme index current at that time, as is pressedColor.
     */
    private int disabledColor;

    private int pressedColor;


    // Constructors
    // =============

    public CircledIconView(Context context)
    {
        super(context);
        init();
    }

    public CircledIconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CircledIconView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircledIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }



    // Getters / Setters
    // ==================

    public void setIconDrawable(@Nullable final Drawable iconDrawable, int tint)
    {
        // A null drawable hides the icon, while the background is still drawn.
        this.iconDrawable = iconDrawable;
        this.iconTint = tint;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        invalidate();
    }



    // Methods
    // ========

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int width  = canvas.getWidth();
        final int height = canvas.getHeight();

        if(width != 0 &&
           height != 0)
        {
            final int diff = Math.abs(height - width);
            int squareWidth = -1;
            int squareHeight = -1;

            // Center a square background in the canvas
            if(height > width)
            {
                squareWidth = (width - getPaddingLeft() - getPaddingRight());
                this.backgroundDrawable.setBounds(
                        getPaddingLeft(),
                        getPaddingTop() + diff/2,
                        getPaddingLeft() + squareWidth,
                        getPaddingTop() + squareWidth + diff/2
                );
                squareHeight = squareWidth;
            }
            else if(height >= width)
            {
                squareWidth = (width - getPaddingLeft() - getPaddingRight());
                squareHeight = (height - getPaddingTop() - getPaddingBottom());
                this.backgroundDrawable.setBounds(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getPaddingLeft() + squareWidth,
                        getPaddingTop() + squareHeight
                );
            }
            else
            {
                // Wider than tall: the side comes from the height, and the square is shifted right
                // by half the difference.
                squareHeight = (height - getPaddingTop() - getPaddingBottom());
                this.backgroundDrawable.setBounds(
                        getPaddingLeft() + diff/2,
                        getPaddingTop(),
                        getPaddingLeft() + squareHeight + diff/2,
                        getPaddingTop() + squareHeight
                );
                squareWidth = squareHeight;
            }

            this.backgroundDrawable.draw(canvas);

            if(this.iconDrawable != null)
            {
                // Icon takes 45% of the background, centered
                final int w = 45*squareWidth/100;
                final int h = 45*squareHeight/100;

                if(height > width)
                {
                    int offsetLeft  = (squareWidth - w)/2 + getPaddingLeft();
                    int offsetTop   = (squareHeight - h)/2 + getPaddingTop() + diff/2;

                    this.iconDrawable.setBounds(offsetLeft, offsetTop, offsetLeft + w, offsetTop + h);
                }
                else if(height < width)
                {
                    int offsetLeft  = (squareWidth - w)/2 + getPaddingLeft() + diff/2;
                    int offsetTop   = (squareHeight - h)/2 + getPaddingTop();

                    this.iconDrawable.setBounds(offsetLeft, offsetTop, offsetLeft + w, offsetTop + h);
                }
                else
                {
                    int offsetLeft  = (squareWidth - w)/2 + getPaddingLeft();
                    int offsetTop   = (squareHeight - h)/2 + getPaddingTop();

                    this.iconDrawable.setBounds(offsetLeft, offsetTop, offsetLeft + w, offsetTop + h);
                }

                Drawable resDrawable = this.iconDrawable;

                // Disabled takes precedence over pressed, and both take precedence over the
                // caller's tint.
                if(!isEnabled())
                {
                    applyTint(resDrawable, disabledColor);
                }
                else if(isPressed())
                {
                    applyTint(resDrawable, pressedColor);
                }
                else if(iconTint != 0)
                {
                    applyTint(resDrawable, iconTint);
                }
                else
                {
                    // No custom tint: the pressed or disabled tint of an earlier draw is cleared.
                    resDrawable.setTintList(null);
                }

                this.iconDrawable.draw(canvas);
            }
        }
        else
        {
            // A zero-sized canvas is filled black instead.
            canvas.drawColor(Color.BLACK);
        }
    }

    /**
     * Runs from every constructor. onDraw uses backgroundDrawable without a null check, so it must
     * be set here. The 0.8 alpha makes the whole view slightly see-through.
     */
    private void init()
    {
        this.backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.circled_icon_default_bckg);

        this.disabledColor = ThemeManager.getColorEquivalence(getContext(), R.color.circled_icon_disabled_color, AppConfig.getThemeIndex());
        this.pressedColor  = ThemeManager.getColorEquivalence(getContext(), R.color.circled_icon_pressed_color, AppConfig.getThemeIndex());

        setEnabled(true);
        setPressed(false);
        setAlpha(0.8f);
    }

    /**
     * From Lollipop on, setTint is used; earlier versions multiply the icon colours by the tint
     * through a colour filter.
     */
    private static void applyTint(@NonNull Drawable bitmapDrawable, int tint)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            bitmapDrawable.setTint(tint);
        }
        else
        {
            bitmapDrawable.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
    }
}
