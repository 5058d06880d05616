// Stand-in for Google Play services' Wearable entry point: the data-layer APIs, all backed by the
// in-process DataLayerBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Lacks Play services' CapabilityApi and ChannelApi.
 */
public final class Wearable
{
    public static final Api API = new Api("Wearable.API");

    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi    DataApi    = new DataApi();
    public static final NodeApi    NodeApi    = new NodeApi();

    private Wearable()
    {
    }
}
