// Stand-in for Google Play services' ConnectionResult: the outcome of a client connection to the
// in-process data-layer bus (com.google.android.gms.wearable.DataLayerBus).
package com.google.android.gms.common;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return mStatusCode == SUCCESS;
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
