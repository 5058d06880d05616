// Stand-in for Google Play services' GoogleApiClient: connects to the in-process data-layer bus
// (com.google.android.gms.wearable.DataLayerBus) and reports the outcome on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.DataLayerBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final GoogleApiClient mClient;

        public Builder(Context context)
        {
            mClient = new GoogleApiClient();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api)
        {
            mClient.mApis.add(api);
            return this;
        }

        public GoogleApiClient build()
        {
            // Returns the client even when no Api was added; Play services' build() throws
            // IllegalArgumentException then.
            return mClient;
        }
    }

    private final List<ConnectionCallbacks>        mCallbacks       = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private final List<Api>                        mApis            = new ArrayList<>();
    private final Handler                          mMainHandler     = new Handler(Looper.getMainLooper());
    private volatile boolean                       mConnected;

    private GoogleApiClient()
    {
    }

    public void connect()
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionResult result = DataLayerBus.connect(GoogleApiClient.this);
                if (result.isSuccess())
                {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
                    {
                        callbacks.onConnected(null);
                    }
                }
                else
                {
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners))
                    {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread for nothing: the bus answers at once.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit)
    {
        // The timeout and unit are ignored; Play services' blockingConnect gives a timeout result
        // once the time passes.
        ConnectionResult result = DataLayerBus.connect(this);
        mConnected = result.isSuccess();
        return result;
    }

    public void disconnect()
    {
        mConnected = false;
        DataLayerBus.disconnect(this);
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    /**
     * Called by the bus when it drops the link: the client reports the suspension.
     */
    public void suspend(int cause)
    {
        // After a suspension the client stays disconnected until connect() runs again; Play
        // services reconnect on their own and then call onConnected.
        mConnected = false;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
        {
            callbacks.onConnectionSuspended(cause);
        }
    }
}
