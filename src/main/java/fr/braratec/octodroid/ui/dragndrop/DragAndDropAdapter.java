package fr.braratec.octodroid.ui.dragndrop;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base adapter used to manage adapters with drag'n drop feature.
 *
 * @param <ITEM> Type of items.
 *
 */
public abstract class DragAndDropAdapter<ITEM extends DragAndDropItem> extends BaseAdapter {

    private ArrayList<ITEM> mItems;

    /**
     * Constructor.
     *
     * @param pItems The list of item to display.
     */
    public DragAndDropAdapter(ArrayList<ITEM> pItems) {
        mItems = pItems;
    }

    @Override
    public int getCount() {
        // A null item list counts as empty.
        return (getItems() != null) ? getItems().size() : 0;
    }

    @Override
    public ITEM getItem(int position) {
        // Returns null past the end of the list or when there is no list.
        return ((getItems() != null) && (position < getCount())) ? getItems().get(position) : null;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's getPosition rather than the list index, to go with hasStableIds
        // returning true.
        return mItems.get(position).getPosition();
    }

    /**
     * Package-private so the listener can reorder this same list in place on drop.
     */
    ArrayList<ITEM> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<ITEM> pItems) {
        mItems = pItems;
    }
}
