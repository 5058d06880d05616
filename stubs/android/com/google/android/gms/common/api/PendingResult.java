// Stand-in for Google Play services' PendingResult: the data-layer bus computes results at once,
// await() returns it on the caller's thread and setResultCallback delivers it on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public R await()
    {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(mResult);
            }
        });
    }
}
