// Stand-in for Google Play services' wearable MessageEvent: a message from another node.
package com.google.android.gms.wearable;

/**
 * Lacks Play services' getSourceNodeId() and getRequestId().
 */
public interface MessageEvent
{
    String getPath();

    byte[] getData();
}
