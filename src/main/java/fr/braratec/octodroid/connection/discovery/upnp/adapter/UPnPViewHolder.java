/*
 * Holds the icon and the three text views of one row in a list of UPnP devices. The constructor
 * only passes the row view to SimpleRecyclerViewHolder and sets none of these fields.
 */
package fr.braratec.octodroid.connection.discovery.upnp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.braratec.octodroid.ui.recycler.SimpleRecyclerViewHolder;

/**
 * Defines the view components which will be found in a single row of a RecyclerView.
 */
public class UPnPViewHolder extends SimpleRecyclerViewHolder {

    protected ImageView ivIcon;
    protected TextView tvName;
    protected TextView tvManufacturer;
    protected TextView tvIpAddress;



    public UPnPViewHolder(View v) {
        super(v);
    }
}
