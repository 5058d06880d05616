// Stand-in for Google Play services' wearable DataEventBuffer: the events of one delivery.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lacks release(), which Play services' buffer needs after use.
 */
public class DataEventBuffer implements Iterable<DataEvent>
{
    private final List<DataEvent> mEvents;

    public DataEventBuffer(List<DataEvent> events)
    {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator()
    {
        return mEvents.iterator();
    }

    @Override
    public String toString()
    {
        return "DataEventBuffer{count=" + mEvents.size() + "}";
    }
}
