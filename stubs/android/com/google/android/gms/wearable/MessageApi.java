// Stand-in for Google Play services' wearable MessageApi, backed by the in-process DataLayerBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi
{
    public interface MessageListener
    {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageApi()
    {
    }

    /**
     * Gives a plain Status, where Play services give a SendMessageResult carrying the request id.
     */
    public PendingResult<Status> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data)
    {
        return new PendingResult<>(DataLayerBus.sendFromWatch(client, nodeId, path, data));
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener)
    {
        return new PendingResult<>(DataLayerBus.addMessageListener(client, listener));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener)
    {
        return new PendingResult<>(DataLayerBus.removeMessageListener(listener));
    }
}
