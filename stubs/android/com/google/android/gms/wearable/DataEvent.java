// Stand-in for Google Play services' wearable DataEvent: one changed or deleted DataItem.
package com.google.android.gms.wearable;

public interface DataEvent
{
    /**
     * TYPE_DELETED, which Play services also define, is missing.
     */
    int TYPE_CHANGED = 1;

    int getType();

    DataItem getDataItem();
}
