// Stand-in for Google Play services' wearable NodeApi, backed by the in-process DataLayerBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Only getConnectedNodes; Play services' NodeApi also has getLocalNode.
 */
public class NodeApi
{
    public static final class GetConnectedNodesResult implements Result
    {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes)
        {
            mNodes = nodes;
        }

        public List<Node> getNodes()
        {
            return mNodes;
        }

        @Override
        public Status getStatus()
        {
            return Status.SUCCESS;
        }
    }

    NodeApi()
    {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client)
    {
        return new PendingResult<>(new GetConnectedNodesResult(DataLayerBus.connectedNodes(client)));
    }
}
