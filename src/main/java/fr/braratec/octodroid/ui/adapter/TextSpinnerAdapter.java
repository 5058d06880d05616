package fr.braratec.octodroid.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter showing the toString() text of each item, one row per item.
 */
public class TextSpinnerAdapter<T> extends ArrayAdapter<T>
{
    public TextSpinnerAdapter(@NonNull Context context, @NonNull T[] items)
    {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
