/*
 * Adapts the HTTP library's success and failure callbacks to the command listener: each callback
 * posts one listener call to the activity's UI thread, and only the status code is passed on.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.braratec.octodroid.api.ApiSend$OnCommandListener;

/**
 * Reports the outcome of an asynchronous command to its listener, on the UI thread.
 */
public class CommandResponseHandler extends AsyncHttpResponseHandler
{
    @NonNull
    private final Activity mActivity;

    @Nullable
    private final ApiSend$OnCommandListener mListener;

    public CommandResponseHandler(@NonNull Activity activity, @Nullable ApiSend$OnCommandListener listener)
    {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
    {
        // Without a listener nothing is posted at all.
        if (mListener == null)
            return;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.onCommandSent();
            }
        });
    }

    /**
     * statusCode is final so the posted runnable can read it after this method returns.
     */
    @Override
    public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error)
    {
        if (mListener == null)
            return;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The body and error are dropped; the listener only learns the status code.
                mListener.onCommandError(statusCode);
            }
        });
    }
}
