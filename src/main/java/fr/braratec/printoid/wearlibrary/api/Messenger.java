/*
 * Wraps message sending to the phone: the constructor starts an asynchronous search for connected
 * nodes and keeps the first one's id, and sendMessage uses that id for every later message.
 * Callers should wait for the ready callback before sending, since anything sent earlier is
 * dropped.
 */
package fr.braratec.printoid.wearlibrary.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Sends messages to the phone over a connected client. It first looks for the phone node, then
 * tells its listener once, on the main thread, that messages can go out.
 */
public class Messenger
{
    private static final String TAG = "Messenger";

    private final GoogleApiClient mGoogleApiClient;

    /**
     * Null until the node search ends, and still null when no phone is linked: messages are then
     * dropped.
     */
    private volatile String mNodeId;

    public Messenger(@NonNull GoogleApiClient googleApiClient, @Nullable final WearMessageListener listener)
    {
        mGoogleApiClient = googleApiClient;

        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>()
        {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result)
            {
                // Only the first node reported is used; the loop exits after one pass.
                for (Node node : result.getNodes())
                {
                    mNodeId = node.getId();
                    break;
                }

                if (mNodeId == null)
                {
                    Log.w(TAG, "No phone node connected");
                }

                // The listener hears once whether or not a node was found, so being ready does not
                // promise a phone.
                if (listener != null)
                {
                    listener.onWearMessageReady();
                }
            }
        });
    }

    /**
     * Sends without waiting for the delivery, so it may be called from any thread.
     */
    public void sendMessage(@NonNull String path, @NonNull DataMap dataMap)
    {
        if (mNodeId == null)
        {
            Log.w(TAG, "sendMessage: no phone node, dropped " + path);
            return;
        }

        // The DataMap travels in its serialized byte form under the given path.
        Wearable.MessageApi.sendMessage(mGoogleApiClient, mNodeId, path, dataMap.toByteArray());
    }

    public interface WearMessageListener
    {
        void onWearMessageReady();
    }
}
