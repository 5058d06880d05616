// Stand-in for the Google Play services data layer between a watch and its phone: an in-process
// bus. It delivers messages and data items to the registered listeners on the main looper, records
// what the watch sends, and lets a test or a launcher play the phone (Phone callback, phoneSends*,
// phonePutsDataItem). State is static: call reset() before each run.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataLayerBus
{
    public static final String PHONE_NODE_ID = "phone";

    /** The phone side: receives, on the main looper, every message the watch sends. */
    public interface Phone
    {
        void onWatchMessage(String path, DataMap data);
    }

    /** One message sent by the watch. */
    public static final class Sent
    {
        public final String  nodeId;
        public final String  path;
        public final DataMap data;

        Sent(String nodeId, String path, DataMap data)
        {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String toString()
        {
            return path + " " + data;
        }
    }

    private static final List<GoogleApiClient>            sClients          = new CopyOnWriteArrayList<>();
    private static final List<MessageApi.MessageListener> sMessageListeners = new CopyOnWriteArrayList<>();
    private static final List<DataApi.DataListener>       sDataListeners    = new CopyOnWriteArrayList<>();
    private static final List<Sent>                       sSent             = new CopyOnWriteArrayList<>();

    private static volatile boolean sAvailable = true;
    private static volatile Phone   sPhone;
    private static final AtomicInteger sOpenAssetStreams = new AtomicInteger();

    private DataLayerBus()
    {
    }

    public static void reset()
    {
        sClients.clear();
        sMessageListeners.clear();
        sDataListeners.clear();
        sSent.clear();
        sAvailable = true;
        sPhone = null;
        sOpenAssetStreams.set(0);
    }

    /** False makes every connect fail, as when Play services are missing. */
    public static void setPlayServicesAvailable(boolean available)
    {
        sAvailable = available;
    }

    public static void setPhone(Phone phone)
    {
        sPhone = phone;
    }

    public static List<Sent> getSent()
    {
        return new ArrayList<>(sSent);
    }

    /** The data of every message sent by the watch on this path, oldest first. */
    public static List<DataMap> getSent(String path)
    {
        List<DataMap> maps = new ArrayList<>();
        for (Sent sent : sSent)
        {
            if (sent.path.equals(path))
            {
                maps.add(sent.data);
            }
        }
        return maps;
    }

    public static int getMessageListenerCount()
    {
        return sMessageListeners.size();
    }

    public static int getDataListenerCount()
    {
        return sDataListeners.size();
    }

    /** Asset streams handed out by DataApi.getFdForAsset and not closed yet (each holds a file descriptor). */
    public static int getOpenAssetStreams()
    {
        return sOpenAssetStreams.get();
    }

    /** The phone sends a message: every message listener gets it on the main looper. */
    public static void phoneSendsMessage(final String path, DataMap data)
    {
        final byte[] bytes = data.toByteArray();
        post(new Runnable()
        {
            @Override
            public void run()
            {
                MessageEvent event = new MessageEvent()
                {
                    @Override
                    public String getPath()
                    {
                        return path;
                    }

                    @Override
                    public byte[] getData()
                    {
                        return bytes;
                    }
                };
                for (MessageApi.MessageListener listener : sMessageListeners)
                {
                    listener.onMessageReceived(event);
                }
            }
        });
    }

    /** The phone puts a data item: every data listener gets a TYPE_CHANGED event on the main looper. */
    public static void phonePutsDataItem(final String path, DataMap data)
    {
        // The item is not kept, so a data listener added later never sees it; Play services keep
        // data items in the data layer until they are deleted.
        final byte[] bytes = data.toByteArray();
        final Uri uri = new Uri.Builder().scheme("wear").authority(PHONE_NODE_ID).path(path).build();
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final DataItem item = new DataItem()
                {
                    @Override
                    public Uri getUri()
                    {
                        return uri;
                    }

                    @Override
                    public byte[] getData()
                    {
                        return bytes;
                    }
                };
                DataEvent event = new DataEvent()
                {
                    @Override
                    public int getType()
                    {
                        return TYPE_CHANGED;
                    }

                    @Override
                    public DataItem getDataItem()
                    {
                        return item;
                    }
                };
                for (DataApi.DataListener listener : sDataListeners)
                {
                    listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                }
            }
        });
    }

    /** The link drops: every connected client reports a suspension on the main looper. */
    public static void suspendConnection(final int cause)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                for (GoogleApiClient client : sClients)
                {
                    client.suspend(cause);
                }
            }
        });
    }

    // Called by the other stand-in classes.

    static InputStream openAssetStream(byte[] data)
    {
        sOpenAssetStreams.incrementAndGet();
        // An in-memory stream over the asset's bytes; Play services also hand out a file
        // descriptor for the asset, through getFd().
        return new ByteArrayInputStream(data)
        {
            private boolean mClosed;

            @Override
            public void close()
            {
                if (!mClosed)
                {
                    mClosed = true;
                    sOpenAssetStreams.decrementAndGet();
                }
            }
        };
    }

    public static ConnectionResult connect(GoogleApiClient client)
    {
        if (!sAvailable)
        {
            return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        }
        if (!sClients.contains(client))
        {
            sClients.add(client);
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public static void disconnect(GoogleApiClient client)
    {
        sClients.remove(client);
    }

    static List<Node> connectedNodes(GoogleApiClient client)
    {
        List<Node> nodes = new ArrayList<>();
        if (client.isConnected())
        {
            nodes.add(new Node()
            {
                @Override
                public String getId()
                {
                    return PHONE_NODE_ID;
                }
            });
        }
        return nodes;
    }

    static Status sendFromWatch(GoogleApiClient client, String nodeId, final String path, byte[] data)
    {
        if (!client.isConnected() || !PHONE_NODE_ID.equals(nodeId))
        {
            return Status.FAILURE;
        }
        // A payload not written by DataMap.toByteArray throws IllegalArgumentException here, while
        // Play services' sendMessage carries any bytes.
        final DataMap dataMap = DataMap.fromByteArray(data);
        sSent.add(new Sent(nodeId, path, dataMap));
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Phone phone = sPhone;
                if (phone != null)
                {
                    phone.onWatchMessage(path, dataMap);
                }
            }
        });
        return Status.SUCCESS;
    }

    static Status addMessageListener(GoogleApiClient client, MessageApi.MessageListener listener)
    {
        if (!client.isConnected())
        {
            return Status.FAILURE;
        }
        sMessageListeners.add(listener);
        return Status.SUCCESS;
    }

    static Status removeMessageListener(MessageApi.MessageListener listener)
    {
        return sMessageListeners.remove(listener) ? Status.SUCCESS : Status.FAILURE;
    }

    static Status addDataListener(GoogleApiClient client, DataApi.DataListener listener)
    {
        if (!client.isConnected())
        {
            return Status.FAILURE;
        }
        sDataListeners.add(listener);
        return Status.SUCCESS;
    }

    static Status removeDataListener(DataApi.DataListener listener)
    {
        return sDataListeners.remove(listener) ? Status.SUCCESS : Status.FAILURE;
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
