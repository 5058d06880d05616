/*
 * A FragmentActivity hosts the tutorial: it adds TutoFragmentWelcome on first creation and finds
 * the restored one after recreation. It passes the storage permission result to that fragment. The
 * end button saves the tutorial-ended flag in the settings and hands over to MainActivity.
 */
package fr.braratec.octodroid.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.tuto.TutoFragmentWelcome;

/**
 * Hosts the tutorial pages, the welcome page first. The tutorial ends by setting
 * "tutorial-ended" and handing over to the home screen.
 */
public class TutorialActivity extends FragmentActivity implements View.OnClickListener
{
    private PermissionHelper mPermissions;
    private TutoFragmentWelcome mWelcome;
    private View mEndButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // Created once per activity instance, so fragments calling getPermissions share one
        // helper.
        mPermissions = new PermissionHelper(this);

        mEndButton = findViewById(R.id.tutorial_end_button);
        mEndButton.setOnClickListener(this);

        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy, so the existing one is looked up instead.
        if(savedInstanceState == null)
        {
            mWelcome = new TutoFragmentWelcome();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tutorial_container, mWelcome)
                    .commit();
        }
        else
        {
            mWelcome = (TutoFragmentWelcome)getSupportFragmentManager().findFragmentById(R.id.tutorial_container);
        }
    }

    public PermissionHelper getPermissions()
    {
        return mPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == PermissionHelper.READ_EXTERNAL_STORAGE_REQUEST_CODE)
        {
            // Other request codes are ignored here. An empty grantResults, as when the request is
            // cancelled, counts as denied.
            mWelcome.onReadPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.equals(mEndButton))
        {
            endTutorial();
        }
    }

    /**
     * Marks the tutorial as done and opens the home screen.
     */
    private void endTutorial()
    {
        // The flag is saved before MainActivity starts; apply updates the in-memory preferences at
        // once.
        PreferencesManager.getSettings(this).edit()
                .putBoolean(PreferencesManager.KEY_TUTORIAL_ENDED, true)
                .apply();

        // Passes false, where PasswordActivity passes true after an unlock.
        startActivity(MainActivity.getStartIntent(this, false));
        // The activity finishes, so Back from the home screen does not return to the tutorial.
        finish();
    }
}
