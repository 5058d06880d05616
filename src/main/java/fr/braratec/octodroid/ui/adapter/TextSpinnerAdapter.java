/*
 * Adapts items to spinner or list rows and applies the current theme once to each newly inflated
 * row view.
 */
package fr.braratec.octodroid.ui.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Spinner adapter showing the toString() text of each item, one row per item. The rows shown in
 * the screen take the colours of the current theme; the drop-down rows keep the popup's.
 */
public class TextSpinnerAdapter<T> extends ArrayAdapter<T>
{
    public TextSpinnerAdapter(@NonNull Context context, @NonNull T[] items)
    {
        // Arrays.asList gives a fixed-size list, so add or remove on an adapter built from an
        // array throws UnsupportedOperationException.
        this(context, android.R.layout.simple_spinner_item, Arrays.asList(items));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * @param layout the row, e.g. android.R.layout.simple_list_item_1 for a list
     */
    public TextSpinnerAdapter(@NonNull Context context, @LayoutRes int layout, @NonNull List<T> items)
    {
        // This form sets no drop-down layout, so ArrayAdapter uses the row layout for the
        // drop-down too.
        super(context, layout, items);
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        final View view = super.getView(position, convertView, parent);
        // A recycled row has been themed already.
        if(convertView == null)
        {
            // The theme index is read when the row is created, so a recycled row keeps the theme
            // it was first given.
            ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());
        }
        return view;
    }
}
