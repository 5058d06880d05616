// Stand-in for the wearable support library's WearableActivity: a plain Activity that keeps the
// ambient-mode flag. Nothing enters ambient mode under Robolectric unless a caller does.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity
{
    private boolean mAmbientEnabled;
    private boolean mAmbient;

    public void setAmbientEnabled()
    {
        mAmbientEnabled = true;
    }

    public boolean isAmbient()
    {
        return mAmbient;
    }

    public void onEnterAmbient(Bundle ambientDetails)
    {
        mAmbient = mAmbientEnabled;
    }

    public void onUpdateAmbient()
    {
    }

    public void onExitAmbient()
    {
        mAmbient = false;
    }
}
