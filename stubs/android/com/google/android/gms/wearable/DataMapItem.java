// Stand-in for Google Play services' wearable DataMapItem: a DataItem read as a DataMap.
package com.google.android.gms.wearable;

/**
 * Lacks getUri(), which Play services' DataMapItem has.
 */
public final class DataMapItem
{
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap)
    {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem)
    {
        return new DataMapItem(DataMap.fromByteArray(dataItem.getData()));
    }

    public DataMap getDataMap()
    {
        return mDataMap;
    }
}
