/*
 * Gives short haptic feedback through the system vibrator: a 60 ms pulse, a 30 ms pulse, or a
 * three-pulse error pattern. Each one uses the VibrationEffect calls from API 26 on, and the older
 * millisecond and pattern overloads below that.
 */
package fr.braratec.printoid.wear.tool;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibration
{

    private Vibrator mVibrator;

    public Vibration(Context context)
    {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void normal()
    {
        vibrateOnce(60);
    }

    public void small()
    {
        vibrateOnce(30);
    }

    public void error()
    {
        vibrateError();
    }

    private void vibrateOnce(int milli)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mVibrator.vibrate(VibrationEffect.createOneShot(milli, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            mVibrator.vibrate(milli);
        }
    }

    private void vibrateError()
    {
        // Off/on timings in ms, starting with a 0 ms delay: three 100 ms pulses with 75 ms gaps,
        // 525 ms in all. The repeat index -1 plays the pattern once.
        final long[] pattern = {0, 100, 75, 100, 75, 100, 75};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
        else
        {
            mVibrator.vibrate(pattern, -1);
        }
    }
}
