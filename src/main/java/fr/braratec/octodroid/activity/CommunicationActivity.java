/*
 * Shows a message passed in the starting intent's extras, with optional action cards. onCreate
 * reads the extras and inflates the layout, onResume fills the text and picks which cards are
 * visible and clickable, and onClick acts on the tapped card. The fields set in onCreate are read
 * by both later methods, so onCreate has to complete its setup before they run.
 */
package fr.braratec.octodroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.PackagesTool;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;

public class CommunicationActivity extends Activity implements View.OnClickListener
{
    private String message;
    private String link;
    private boolean closeOnly;
    private TextView  messageView;
    private CardView  linkCard;
    private CardView  homeCard;
    private CardView  closeCard;
    private Vibration vibration;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras, or with an empty message, the activity finishes before any view is
        // bound; finishing inside onCreate skips onResume, so the unset view fields are never
        // read.
        if (extras == null)
        {
            finish();
            return;
        }

        message   = extras.getString("message", null);
        link      = extras.getString("link", null);
        closeOnly = extras.getBoolean("close", false);

        if (TextUtils.isEmpty(message))
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_communication);

        messageView = (TextView)findViewById(R.id.communication_text);

        linkCard = (CardView)findViewById(R.id.communication_card_link);
        homeCard = (CardView)findViewById(R.id.communication_card_home);

        closeCard = (CardView)findViewById(R.id.communication_card_close);
        ViewGroup parentCard = (ViewGroup)findViewById(R.id.communication_parent_card);

        vibration = new Vibration(this);

        // Config is loaded first so the theme index read on the next line comes from it.
        AppConfig.load(this);
        ThemeManager.applyTheme(this, parentCard, AppConfig.getThemeIndex());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!TextUtils.isEmpty(message)) messageView.setText(message);

        // The link card keeps its layout state unless a non-empty link was given.
        if (!TextUtils.isEmpty(link))
        {
            linkCard.setVisibility(View.VISIBLE);
            linkCard.setOnClickListener(this);
        }

        // The close flag picks exactly one of the home and close cards to show and listen to.
        if (closeOnly)
        {
            closeCard.setOnClickListener(this);
            closeCard.setVisibility(View.VISIBLE);
            homeCard.setVisibility(View.GONE);
        }
        else
        {
            homeCard.setOnClickListener(this);
            homeCard.setVisibility(View.VISIBLE);
            closeCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        vibration.normal();

        if (v.equals(linkCard))
        {
            if (link.startsWith("package://"))
            {
                PackagesTool.startGooglePlayFor(this,
                        link.replace("package://", ""));
            }
            else
            {
                // Any other link opens through ACTION_VIEW, and the activity finishes first so it
                // is not left behind the opened link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));

                finish();
                startActivity(intent);
            }
        }
        else if (v.equals(homeCard))
        {
            finish();
            startActivity(MainActivity.getStartIntent(this, false));
        }
        else if (v.equals(closeCard)) finish();
    }
}
