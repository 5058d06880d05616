/*
 * Binds a list of menu items to rows: the drawer asks for counts and items by position, and each
 * row view is inflated once, then rebound for whatever item it shows next. setItems swaps the
 * whole list and asks the drawer to redraw.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.home.HomeMenuHelper;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Rows of the home drawer. A disabled row is drawn dimmed and reports itself disabled, which the
 * drawer's click handler checks; the row of the screen showing is drawn selected.
 */
public class MenuAdapter extends BaseAdapter
{
    private final HomeMenuHelper      homeMenuHelper;
    /**
     * Not final because setItems replaces it.
     */
    private       ArrayList<MenuItem> items;

    public MenuAdapter(HomeMenuHelper aHomeMenuHelper, ArrayList<MenuItem> aItems)
    {
        homeMenuHelper = aHomeMenuHelper;
        items = aItems;
    }

    public void setItems(ArrayList<MenuItem> aItems)
    {
        items = aItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if(view == null)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_menu_row, parent, false);
            // The theme is applied only when a row is first inflated; recycled rows keep it.
            ThemeManager.applyTheme(parent.getContext(), view.findViewById(R.id.menu_row_label), AppConfig.getThemeIndex());
        }

        MenuItem item = items.get(position);

        ImageView icon = (ImageView)view.findViewById(R.id.menu_row_icon);
        TextView label = (TextView)view.findViewById(R.id.menu_row_label);

        icon.setImageResource(item.iconRes);
        label.setText(item.labelRes);

        // Every state is set on every bind, because a recycled row still carries the previous
        // item's state.
        view.setEnabled(item.enabled);
        label.setEnabled(item.enabled);
        view.setActivated(item.selected);
        // Dimmed means half opacity.
        view.setAlpha(item.enabled ? 1f : 0.5f);

        HomeMenuHelper.applyIconTintFor(homeMenuHelper, icon, item.colorRes, item.enabled);

        return view;
    }
}
