/*
 * Ends itself in onCreate, so it never shows a layout; its two joystick callbacks log the
 * direction and bearing of XY and Z moves at error level.
 */
package fr.braratec.octodroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;
import fr.braratec.octodroid.ui.view.joystick.JoystickDirection;
import fr.braratec.octodroid.ui.view.joystick.OnJoystickActionListener;

public class TestActivity extends Activity implements OnJoystickActionListener
{
    private static final String LOG = "TestActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means nothing is drawn; the class only serves as a
        // listener implementation.
        finish();
    }

    @Override
    public void onJoystickXYAction(@NonNull JoystickDirection direction, @NonNull JoystickBearing bearing)
    {
        Log.e(LOG, "XY : " + direction + " (" + bearing + ")");
    }

    @Override
    public void onJoystickZAction(@NonNull JoystickDirection direction, @NonNull JoystickBearing bearing)
    {
        Log.e(LOG, "Z : " + direction + " (" + bearing + ")");
    }
}
