/*
 * Stand-in for the Google Analytics Tracker of Play services (not available here). It is a plain
 * type: the hits the app sends are dropped, so nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
    /**
     * Drops the hit; the real Tracker sends it.
     */
    public void send(Map<String, String> params)
    {
    }
}
