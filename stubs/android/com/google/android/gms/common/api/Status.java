// Stand-in for Google Play services' Status: the success flag of a data-layer call.
package com.google.android.gms.common.api;

public final class Status implements Result
{
    public static final Status SUCCESS = new Status(true);
    public static final Status FAILURE = new Status(false);

    private final boolean mSuccess;

    private Status(boolean success)
    {
        mSuccess = success;
    }

    public boolean isSuccess()
    {
        return mSuccess;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }
}
