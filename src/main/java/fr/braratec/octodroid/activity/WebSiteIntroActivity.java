package fr.braratec.octodroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Intro screen that returns RESULT_OK only when the accept button is pressed.
 */
public class WebSiteIntroActivity extends Activity implements View.OnClickListener
{
    /**
     * Request code the caller receives in onActivityResult.
     */
    public static final int REQUEST_CODE = 4526;

    /**
     * The intro is shown at the first start counted from this one on.
     */
    private static final int START_TIMES_BEFORE_INTRO = 3;

    private static final String KEY_INTRO_SHOWN = "website-intro-shown";

    private View acceptButton;

    /**
     * Starts the intro for result once, when the start count reaches its threshold.
     *
     * @return True if the intro was started.
     */
    public static boolean startIfNeeded(Activity activity, int startTimes)
    {
        final SharedPreferences settings = PreferencesManager.getSettings(activity);

        if(startTimes < START_TIMES_BEFORE_INTRO || settings.getBoolean(KEY_INTRO_SHOWN, false))
        {
            return false;
        }

        settings.edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
        activity.startActivityForResult(new Intent(activity, WebSiteIntroActivity.class), REQUEST_CODE);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_website_introduction);

        acceptButton = findViewById(R.id.websiteIntroductionAcceptButton);
        acceptButton.setOnClickListener(this);

        ThemeManager.applyTheme(this, findViewById(R.id.activityWebsiteIntroductionLayout), AppConfig.getThemeIndex());
        // Cancelled is the default, so back or any other exit reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v)
    {
        if (v.equals(acceptButton))
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
