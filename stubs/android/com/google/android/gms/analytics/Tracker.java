/*
 * Stand-in for the Google Analytics Tracker of Play services (not available here). It is a plain
 * type: it keeps the hits the app sends in memory, so nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> params)
    {
        mHits.add(new HashMap<>(params));
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits()
    {
        synchronized (mHits)
        {
            return new ArrayList<>(mHits);
        }
    }
}
