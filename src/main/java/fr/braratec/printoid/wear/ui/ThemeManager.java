/*
 * Re-colors an already inflated view tree for a numbered theme by mapping each known base palette
 * color to a resource whose name is the base name plus "_theme_" and the theme number. applyTheme
 * walks the tree depth first, and applyThemeOnView handles text colors, hints, image icons and
 * backgrounds. getColorEquivalence turns a base color into its themed counterpart through
 * getIdentifier name lookups. Icons become state selectors made of tinted copies of the original
 * drawable, and the slider getters fall back to unthemed drawables. Errors are caught and logged
 * unless silently is set, and a mapped value of 0 means no mapping.
 */
package fr.braratec.printoid.wear.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.braratec.printoid.wear.R;

import java.lang.reflect.Field;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class ThemeManager
{
    /** Logcat */
    private static final String TAG = "ThemeManager";

    /**
     * Constructor
     */
    private ThemeManager()
    {
        super();
    }

    //==============================================================================================
    public static void applyTheme(@NonNull final Context context,
                                  @NonNull final View view,
                                  final int theme,
                                  final boolean silently)
    {
        // silently only controls logging; the theming work is the same either way.
        if(!silently)
        {
            Log.i(TAG, "applyTheme: " + view);
        }

        // A ViewGroup is themed itself and then has its children recursed; any other view is
        // themed alone.
        if(view instanceof ViewGroup)
        {
            applyThemeOnViewGroup(context, (ViewGroup) view, theme, silently);
        }
        else
        {
            applyThemeOnView(context, view, theme, silently);
        }
    }

    private static void applyThemeOnViewGroup(@NonNull final Context context,
                                              @NonNull final ViewGroup viewGroup,
                                              final int theme,
                                              final boolean silently)
    {
        try
        {
            // The group itself is themed before its children. The try wraps the whole loop, so an
            // exception escaping one child's theming skips the rest of that group's children.
            applyThemeOnView(context, viewGroup, theme, silently);
            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                // Goes back through applyTheme, so nested groups are walked depth first.
                applyTheme(context, viewGroup.getChildAt(i), theme, silently);
            }
        }
        catch(Exception ex)
        {
            if(!silently)
            {
                Log.e(TAG, "applyThemeOnViewGroup.exception: ", ex);
            }
        }
    }

    @SuppressWarnings("unused")
    public static void applyThemeOnView(@NonNull final Context context,
                                        @NonNull final View view,
                                        final int theme)
    {
        // Public entry point that never logs.
        applyThemeOnView(context, view, theme, true);
    }

    private static void applyThemeOnView(@NonNull final Context context,
                                         @NonNull final View view,
                                         final int theme,
                                         final boolean silently)
    {
        if(!silently)
        {
            Log.v(TAG, "applyThemeOnView: " + view);
        }

        try
        {
            // A CardView keeps its color in the card background rather than in getBackground, so
            // that color is mapped and the method returns. Being a ViewGroup, its children are
            // still themed by the caller's loop.
            if(view instanceof CardView)
            {
                final CardView cardView = (CardView) view;
                // getDefaultColor takes the color of the card's list for the default state.
                applyBackgroundOnView(context, view, theme, cardView.getCardBackgroundColor().getDefaultColor(), silently);
                return;
            }

            if(view instanceof TextView)
            {
                final TextView textView = (TextView) view;
                // A stateful color list cannot be mapped as one color, so the themed list is
                // looked up by the view's tag. For example, tag "title" with theme 2 gives the
                // color resource "title_theme_2". A view without a tag, or with a non-String tag
                // (the cast fails into the ignored catch), keeps its colors.
                if(textView.getTextColors().isStateful())
                {
                    try
                    {
                        final String tag = (String) view.getTag();
                        if(!TextUtils.isEmpty(tag))
                        {
                            textView.setTextColor(getColorState(context, tag + "_theme_" + theme, silently));
                        }
                    }
                    catch(Exception ignored){}
                }
                else
                {
                    // A plain color is mapped through the palette; 0 means no level matched, so
                    // the text color is left unchanged.
                    final int colorEquivalent = getColorEquivalence(context, theme, textView.getCurrentTextColor(), silently);
                    if(colorEquivalent != 0)
                    {
                        textView.setTextColor(colorEquivalent);
                    }
                }
            }

            // The TextView branch does not return, so an EditText gets its text color handled
            // above and then has its hint list replaced by the theme's widget_settings_hint list.
            if(view instanceof EditText)
            {
                final EditText editText = (EditText) view;
                editText.setHintTextColor(getColorState(context, "widget_settings_hint_theme_" + theme, silently));
            }

            if(view instanceof ImageView)
            {
                final ImageView imageView = (ImageView) view;
                final Drawable drawable = imageView.getDrawable();
                // Drawables without a constant state cannot be cloned into selector entries, so
                // they are left as they are, as is an empty image.
                if(drawable != null && drawable.getConstantState() != null)
                {
                    // Tags choose the selector variant: "activated_state" adds the deactivated
                    // tint, and "menu_icon" uses the menu disabled tint instead of the panel one.
                    // A non-String tag leaves both false.
                    boolean menuIcon = false;
                    boolean activatedState;
                    try
                    {
                        final String tag = (String) imageView.getTag();
                        if(!TextUtils.isEmpty(tag) && tag.equals("activated_state"))
                        {
                            activatedState = true;
                        }
                        else
                        {
                            activatedState = false;
                        }

                        if(!TextUtils.isEmpty(tag) && tag.equals("menu_icon"))
                        {
                            menuIcon = true;
                        }
                    }
                    catch(Exception ignored)
                    {
                        activatedState = false;
                    }
                    // The selector is built from copies of the current drawable, made through its
                    // constant state, so the drawable being replaced is not itself tinted.
                    imageView.setImageDrawable(getIconSelector(context, theme, drawable, menuIcon, activatedState, silently));
                }
            }

            // Backgrounds are tried in order: plain color, paint, ripple, state list. Each handled
            // branch returns, and a view with no background stops here once the foreground work
            // above is done.
            final Drawable drawable = view.getBackground();
            if(drawable == null)
            {
                return;
            }

            if(!silently)
            {
                Log.i(TAG, "applyThemeOnView.background: " + drawable);
            }

            // A ColorDrawable's color is mapped directly; one equal to color_level_0 becomes
            // color_level_0_theme_N.
            if(drawable instanceof ColorDrawable)
            {
                final ColorDrawable colorDrawable = (ColorDrawable) drawable;
                applyBackgroundOnView(context, view, theme, colorDrawable.getColor(), silently);
                return;
            }

            // A PaintDrawable holds its color in its Paint rather than as a ColorDrawable color.
            if(drawable instanceof PaintDrawable)
            {
                final PaintDrawable paintDrawable = (PaintDrawable) drawable;
                applyBackgroundOnView(context, view, theme, paintDrawable.getPaint().getColor(), silently);
                return;
            }

            try
            {
                // The ripple's color is read by reflection from the private mColor field of its
                // constant state, and the view then gets a flat themed background color in place
                // of the ripple. If that field is missing or is not a ColorStateList, the
                // exception is ignored. Control then falls through to the later checks and ends at
                // the not-found log.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof RippleDrawable)
                {
                    final RippleDrawable rippleDrawable = (RippleDrawable) drawable;
                    final Drawable.ConstantState constantState = rippleDrawable.getConstantState();
                    if(constantState != null)
                    {
                        final Field field = constantState.getClass().getDeclaredField("mColor");
                        field.setAccessible(true);
                        applyBackgroundOnView(context, view, theme, ((ColorStateList) field.get(constantState)).getDefaultColor(), silently);
                    }
                    // A ripple without a constant state is left as it is.
                    return;
                }
            }
            catch(Exception ignored){}

            // A state list has no single color to map, so a whole themed drawable is looked up by
            // the view's tag plus "_theme_" and the theme. Without a tag or a matching resource
            // the background stays; a non-String tag ends in the outer catch.
            if(drawable instanceof StateListDrawable)
            {
                final String tag = (String) view.getTag();
                if(!TextUtils.isEmpty(tag))
                {
                    final Drawable stateListDrawable = getStateDrawable(context, tag, theme, silently);
                    if(stateListDrawable != null)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            view.setBackground(stateListDrawable);
                        }
                        view.setBackgroundDrawable(stateListDrawable);
                    }
                }
                return;
            }

            if(!silently)
            {
                Log.e(TAG, "applyThemeOnView.background not found");
            }
        }
        catch(Exception ex)
        {
            if(!silently)
            {
                Log.e(TAG, "applyThemeOnView.exception: ", ex);
            }
        }
    }

    /**
     * Sets the mapped color as the card color for a CardView and as the plain background
     * otherwise. A mapping of 0 leaves the view unchanged and is logged as an error when not
     * silent.
     */
    private static void applyBackgroundOnView(@NonNull final Context context,
                                              @NonNull final View view,
                                              final int theme,
                                              final int color,
                                              final boolean silently)
    {
        if(!silently)
        {
            Log.v(TAG, "applyBackgroundOnView: " + view);
        }
        try
        {
            final int colorEquivalent = getColorEquivalence(context, theme, color, silently);
            if(colorEquivalent != 0)
            {
                if(view instanceof  CardView)
                {
                    final CardView cardView = (CardView) view;
                    cardView.setCardBackgroundColor(colorEquivalent);
                }
                else
                {
                    view.setBackgroundColor(colorEquivalent);
                }
            }
            else
            {
                if (!silently)
                {
                    Log.e(TAG, "applyBackgroundOnView.color equivalence is 0");
                }
            }
        }
        catch(Exception ex)
        {
            if(!silently)
            {
                Log.e(TAG, "applyBackgroundOnView.exception: ", ex);
            }
        }
    }

    /**
     * Resolves a color resource to its value first, then maps it the same way as a view color. The
     * argument order (colorId, theme) differs from the private overload's (theme, color). Returns
     * 0 when the value matches no palette entry or the themed resource is missing.
     */
    @SuppressWarnings("unused")
    public static int getColorEquivalence(@NonNull final Context context,
                                          @ColorRes final int colorId,
                                          final int theme)
    {
        return getColorEquivalence(context, theme, ContextCompat.getColor(context, colorId), true);
    }

    /**
     * Compares the packed ARGB value with each base palette color in a fixed order and returns the
     * first match's themed counterpart, fetched by name. For instance, a background equal to
     * color_level_3 under theme 2 yields the color resource color_level_3_theme_2. If two base
     * colors share a value, the earlier check wins. Since 0 stands for no match or failure, a
     * themed color of fully transparent black cannot be told apart from failure.
     */
    private static int getColorEquivalence(@NonNull final Context context,
                                           final int theme,
                                           final int color,
                                           final boolean silently)
    {
        try
        {
            if (color == ContextCompat.getColor(context, R.color.color_level_0))
            {
                return getColor(context, "color_level_0_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_1))
            {
                return getColor(context, "color_level_1_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_2))
            {
                return getColor(context, "color_level_2_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_3))
            {
                return getColor(context, "color_level_3_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_4))
            {
                return getColor(context, "color_level_4_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_5))
            {
                return getColor(context, "color_level_5_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_6))
            {
                return getColor(context, "color_level_6_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_7))
            {
                return getColor(context, "color_level_7_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_8))
            {
                return getColor(context, "color_level_8_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_9))
            {
                return getColor(context, "color_level_9_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_10))
            {
                return getColor(context, "color_level_10_theme_" + theme, silently);
            }
            // The alpha variants are separate entries. A color matches only when alpha and RGB
            // both agree, so a translucent level never maps to the opaque one.
            if (color == ContextCompat.getColor(context, R.color.color_level_1_alpha_DD))
            {
                return getColor(context, "color_level_1_alpha_DD_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_1_alpha_BB))
            {
                return getColor(context, "color_level_1_alpha_BB_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_2_alpha_DD))
            {
                return getColor(context, "color_level_2_alpha_DD_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_3_alpha_88))
            {
                return getColor(context, "color_level_3_alpha_88_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_3_alpha_DD))
            {
                return getColor(context, "color_level_3_alpha_DD_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_5_alpha_DD))
            {
                return getColor(context, "color_level_5_alpha_DD_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_8_alpha_88))
            {
                return getColor(context, "color_level_8_alpha_88_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_10_alpha_EE))
            {
                return getColor(context, "color_level_10_alpha_EE_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_10_alpha_DD))
            {
                return getColor(context, "color_level_10_alpha_DD_theme_" + theme, silently);
            }
            if (color == ContextCompat.getColor(context, R.color.color_level_10_alpha_88))
            {
                return getColor(context, "color_level_10_alpha_88_theme_" + theme, silently);
            }
            else
            {
                if (!silently)
                {
                    Log.e(TAG, "getColorEquivalence.color not found");
                }
            }
        }
        catch(Exception ex)
        {
            if(!silently)
            {
                Log.e(TAG, "getColorEquivalence.exception: ", ex);
            }
        }

        return 0;
    }

    /**
     * getIdentifier gives 0 for a name with no drawable, and ContextCompat.getDrawable then throws
     * Resources.NotFoundException, which ends here as null.
     */
    private static Drawable getStateDrawable(@NonNull final Context context,
                                             final String baseId,
                                             final int theme,
                                             final boolean silently)
    {
        try
        {
            final String drawableId = baseId + "_theme_" + theme;
            return ContextCompat.getDrawable(context, context.getResources().getIdentifier(drawableId, "drawable", context.getPackageName()));
        }
        catch (Exception ex)
        {
            if (!silently)
            {
                Log.e(TAG, "getStateDrawable.exception: ", ex);
            }
        }
        return null;
    }

    /**
     * Same name lookup as getStateDrawable but for a color list; returns null when the named list
     * is missing.
     */
    private static ColorStateList getColorState(@NonNull final Context context,
                                                @NonNull final String id,
                                                final boolean silently)
    {
        try
        {
            return ContextCompat.getColorStateList(context, context.getResources().getIdentifier(id, "color", context.getPackageName()));
        }
        catch (Exception ex)
        {
            if (!silently)
            {
                Log.e(TAG, "getColor.exception: ", ex);
            }
        }
        return null;
    }

    /**
     * Returns 0 when the named color is missing, which callers of getColorEquivalence read as no
     * mapping.
     */
    private static int getColor(@NonNull final Context context,
                               @NonNull final String id,
                               final boolean silently)
    {
        try
        {
            return ContextCompat.getColor(context, context.getResources().getIdentifier(id, "color", context.getPackageName()));
        }
        catch (Exception ex)
        {
            if (!silently)
            {
                Log.e(TAG, "getColor.exception: ", ex);
            }
        }
        return 0;
    }

    /**
     * Public entry point that themes the whole tree without logging.
     */
    @SuppressWarnings("unused")
    public static void applyTheme(@NonNull final Context context,
                                  @NonNull final View view,
                                  int theme)
    {
        applyTheme(context, view, theme, true);
    }

    //==============================================================================================
    public static Drawable getFanSliderDrawable(@NonNull final Context context, final int theme)
    {
        // Falls back to the unthemed fan selector when no drawable is named for this theme,
        // because looking up a missing name throws.
        try
        {
            return ContextCompat.getDrawable(context,
                    context.getResources().getIdentifier("widget_seekbar_fan_selector_theme_" + theme, "drawable", context.getPackageName()));
        }
        catch (Exception ex)
        {
            return ContextCompat.getDrawable(context, R.drawable.widget_seekbar_fan_selector);
        }
    }

    /**
     * isWeekness picks the weekness variant of the temperature selector; both variants fall back
     * to the same unthemed widget_seekbar_temp_selector.
     */
    public static Drawable getTemperatureSliderDrawable(@NonNull final Context context, final int theme, final boolean isWeekness)
    {
        try
        {
            if(isWeekness)
            {
                return ContextCompat.getDrawable(context,
                        context.getResources().getIdentifier("widget_seekbar_temp_weekness_selector_theme_" + theme, "drawable", context.getPackageName()));
            }
            else
            {
                return ContextCompat.getDrawable(context,
                        context.getResources().getIdentifier("widget_seekbar_temp_selector_theme_" + theme, "drawable", context.getPackageName()));
            }
        }
        catch (Exception ex)
        {
            return ContextCompat.getDrawable(context, R.drawable.widget_seekbar_temp_selector);
        }
    }

    public static Drawable getThumbSliderDrawable(@NonNull final Context context, final int theme)
    {
        // Falls back to the unthemed thumb selector when the themed name has no drawable.
        try
        {
            return ContextCompat.getDrawable(context,
                    context.getResources().getIdentifier("widget_seekbar_thumb_selector_theme_" + theme, "drawable", context.getPackageName()));
        }
        catch (Exception ex)
        {
            return ContextCompat.getDrawable(context, R.drawable.widget_seekbar_thumb_selector);
        }
    }

    //==============================================================================================
    public static Drawable getColoredIcon(@NonNull final Context context, @DrawableRes final int iconId, @ColorRes final int colorId, final int theme)
    {
        // The icon is copied through its constant state and mutated so that its filter does not
        // reach other drawables loaded from the same resource. MULTIPLY scales each channel by the
        // mapped palette color, so a white icon takes that color. colorId must resolve to a
        // palette color for the theme to have any effect.
        Drawable drawable = ContextCompat.getDrawable(context, iconId);
        if(drawable.getConstantState() != null)
        {
            drawable = drawable.getConstantState().newDrawable();
            drawable.mutate();
        }
        drawable.setColorFilter(getColorEquivalence(context, colorId, theme), PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Loads the icon by id and builds its selector silently; the drawable must have a constant
     * state, because every entry is copied through it.
     */
    public static StateListDrawable getIconSelector(@NonNull final Context context,
                                                    final int theme,
                                                    final int iconId,
                                                    final boolean menuIcon,
                                                    final boolean activatedState)
    {
        return getIconSelector(context, theme, ContextCompat.getDrawable(context, iconId), menuIcon, activatedState);
    }

    private static StateListDrawable getIconSelector(@NonNull final Context context,
                                             final int theme,
                                             @NonNull final Drawable drawable,
                                             final boolean menuIcon,
                                             final boolean activatedState)
    {
        return getIconSelector(context, theme, drawable, menuIcon, activatedState, true);
    }

    private static StateListDrawable getIconSelector(@NonNull final Context context,
                                             final int theme,
                                             @NonNull final Drawable drawable,
                                             final boolean menuIcon,
                                             final boolean activatedState,
                                             final boolean silently)
    {
        // A StateListDrawable uses the first entry whose states all match, in the order they were
        // added, so entries go from most specific to the wildcard default. A minus sign means the
        // state must be absent.
        final StateListDrawable iconSelector = new StateListDrawable();

        // Each state gets its own mutated copy, so the filter set on one entry stays off the
        // others.
        Drawable iconDisabled = drawable.getConstantState().newDrawable();
        iconDisabled.mutate();
        if(menuIcon)
        {
            // Menu and panel icons use different disabled tints, both put through the palette
            // mapping. If the tint color matches no base color, the filter color is 0.
            iconDisabled.setColorFilter(getColorEquivalence(context, R.color.icon_menu_disabled, theme), PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            iconDisabled.setColorFilter(getColorEquivalence(context, R.color.icon_panel_disabled, theme), PorterDuff.Mode.MULTIPLY);
        }
        // Together the two disabled entries cover a disabled view whether it is activated or not,
        // and because they come first, disabled wins over pressed.
        iconSelector.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_activated  }, iconDisabled);
        iconSelector.addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_activated }, iconDisabled);
        if(!silently)
        {
            Log.d(TAG, "getIconSelector.menuIcon: " + menuIcon);
        }

        final Drawable iconDeactivated = drawable.getConstantState().newDrawable();
        iconDeactivated.mutate();
        // Only with activatedState does an enabled but not activated icon take the deactivated
        // tint. This entry precedes pressed, so pressing such an icon keeps that tint.
        if(activatedState)
        {
            iconDeactivated.setColorFilter(getColorEquivalence(context, R.color.icon_menu_deactivated, theme), PorterDuff.Mode.MULTIPLY);
            iconSelector.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_activated  }, iconDeactivated);
        }
        if(!silently)
        {
            Log.d(TAG, "getIconSelector.activatedState: " + activatedState);
        }

        final Drawable iconPressed = drawable.getConstantState().newDrawable();
        iconPressed.mutate();
        // The pressed tint applies only to enabled icons that no earlier entry matched.
        iconPressed.setColorFilter(getColorEquivalence(context, R.color.icon_pressed, theme), PorterDuff.Mode.MULTIPLY);
        iconSelector.addState(new int[] { android.R.attr.state_pressed }, iconPressed);

        final Drawable defIcon = drawable.getConstantState().newDrawable();
        defIcon.mutate();
        defIcon.setColorFilter(getColorEquivalence(context, R.color.color_level_10, theme), PorterDuff.Mode.MULTIPLY);
        // WILD_CARD matches any state, so the themed level-10 tint is the default for any state
        // the entries above do not match.
        iconSelector.addState(StateSet.WILD_CARD, defIcon);
        return iconSelector;
    }

    /**
     * Style of the alert dialogs for a numbered theme: theme 2 is the light one (AppConfig.Theme
     * ordinal + 1), any other the dark one.
     */
    public static int getAlertDialogTheme(@NonNull final Context context, final int theme)
    {
        return theme == 2 ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                          : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }
}
