package fr.braratec.octodroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.ThemeManager;

/**
 * Intro screen that returns RESULT_OK only when the accept button is pressed.
 */
public class WebSiteIntroActivity extends Activity implements View.OnClickListener
{
    private View acceptButton;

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
