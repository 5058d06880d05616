// Stand-in for Google Play services' wearable Node: a device linked to the data layer.
package com.google.android.gms.wearable;

/**
 * Lacks Play services' getDisplayName() and isNearby().
 */
public interface Node
{
    String getId();
}
