// Stand-in for the wearable support library's ConfirmationActivity: shows the message extra (the
// animation type extra, 1 for success, picks a check mark) and closes itself after a short delay.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity
{
    private static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    private static final String EXTRA_MESSAGE        = "android.support.wearable.activity.extra.MESSAGE";
    private static final int    SUCCESS_ANIMATION    = 1;
    private static final long   DISPLAY_DELAY_MS     = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        boolean success = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == SUCCESS_ANIMATION;
        // Shows the message as plain text behind a check or cross mark, where the library's
        // activity plays an animation.
        textView.setText((success ? "\u2713 " : "\u2717 ") + (message == null ? "" : message));
        setContentView(textView);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, DISPLAY_DELAY_MS);
    }
}
