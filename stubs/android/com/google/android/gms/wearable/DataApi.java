// Stand-in for Google Play services' wearable DataApi, backed by the in-process DataLayerBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

public class DataApi
{
    public interface DataListener
    {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class GetFdForAssetResult implements Result
    {
        private final Asset mAsset;

        GetFdForAssetResult(Asset asset)
        {
            mAsset = asset;
        }

        /**
         * Null when the client is not connected, as for an unknown asset.
         */
        public InputStream getInputStream()
        {
            return mAsset == null ? null : DataLayerBus.openAssetStream(mAsset.getData());
        }

        @Override
        public Status getStatus()
        {
            return mAsset == null ? Status.FAILURE : Status.SUCCESS;
        }
    }

    DataApi()
    {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener)
    {
        return new PendingResult<>(DataLayerBus.addDataListener(client, listener));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener)
    {
        // Ignores the client and removes the listener from the bus's shared list; Play services
        // make the call through the given client.
        return new PendingResult<>(DataLayerBus.removeDataListener(listener));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset)
    {
        return new PendingResult<>(new GetFdForAssetResult(client.isConnected() ? asset : null));
    }
}
