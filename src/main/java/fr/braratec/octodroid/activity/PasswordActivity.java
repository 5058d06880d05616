/*
 * Shows a password field and an unlock button. The first non-empty entry is saved in the settings
 * preferences under PASSWORD_KEY, and later entries must equal it. From Android M, with a saved
 * password, the fingerprint permission and enrolled fingerprints, a fingerprint read starts in
 * onResume and is cancelled in onPause. Every successful path goes through onUnlocked, which opens
 * MainActivity when the start intent asked for it and then finishes.
 */
package fr.braratec.octodroid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Password locker shown before the home screen when AppConfig enables it. The first password typed
 * becomes the locker's password; later it must match, or an enrolled fingerprint is accepted. On
 * success the home screen is started unlocked (when asked to) and the locker finishes.
 */
public class PasswordActivity extends Activity implements View.OnClickListener
{
    private static final String EXTRA_START_HOME = "extra.start_home";
    /** Settings preference holding the locker's password. */
    static final String PASSWORD_KEY = "password-locker-value";

    private SharedPreferences mSettings;
    private EditText mEtPassword;
    private TextView mTvMessage;
    private CancellationSignal mFingerprintSignal;

    public static Intent getStartIntent(Context context, boolean startHomeOnSuccess)
    {
        Intent intent = new Intent(context, PasswordActivity.class);
        // NEW_TASK lets the locker be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_START_HOME, startHomeOnSuccess);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // The theme is applied to the root view as soon as the layout is set, before the other
        // views are looked up.
        ThemeManager.applyTheme(this, findViewById(R.id.password_root), AppConfig.getThemeIndex());

        mSettings = PreferencesManager.getSettings(this);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mTvMessage = (TextView) findViewById(R.id.tv_password_message);
        findViewById(R.id.btn_password_unlock).setOnClickListener(this);

        // The message tells the user whether a new password is being chosen or the saved one must
        // be entered.
        mTvMessage.setText(hasPassword() ? R.string.password_locker_enter : R.string.password_locker_choose);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startFingerprint();
    }

    @Override
    protected void onPause()
    {
        // Cancelling on pause stops the fingerprint reader while the screen is hidden. onResume
        // starts a new read with a new signal.
        if (mFingerprintSignal != null) {
            mFingerprintSignal.cancel();
            mFingerprintSignal = null;
        }
        super.onPause();
    }

    private boolean hasPassword()
    {
        // Both a missing key and an empty string count as no password.
        return !TextUtils.isEmpty(mSettings.getString(PASSWORD_KEY, null));
    }

    @Override
    public void onClick(View v)
    {
        String typed = mEtPassword.getText().toString();
        // Empty input is ignored, so an empty password can never be saved or matched.
        if (TextUtils.isEmpty(typed)) {
            return;
        }

        if (!hasPassword()) {
            // apply writes in the background; the unlock goes on without waiting for the write.
            mSettings.edit().putString(PASSWORD_KEY, typed).apply();
            onUnlocked();
        } else if (typed.equals(mSettings.getString(PASSWORD_KEY, null))) {
            onUnlocked();
        } else {
            // On a mismatch the field is cleared and the locker stays open.
            mEtPassword.setText(null);
            mTvMessage.setText(R.string.password_locker_wrong);
        }
    }

    private void onUnlocked()
    {
        // With the extra absent or false, the locker just closes and shows whatever was under it.
        if (getIntent().getBooleanExtra(EXTRA_START_HOME, false)) {
            startActivity(MainActivity.getStartIntent(this, true));
        }
        finish();
    }

    /**
     * Listens for a fingerprint when the permission is granted and the device has one enrolled.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    private void startFingerprint()
    {
        // Without a saved password the first run must choose one by typing, so no fingerprint read
        // is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !hasPassword() || !PermissionHelper.hasFingerPrintPermission(this)) {
            return;
        }
        // Stops quietly when the service is missing, has no sensor or has no enrolled
        // fingerprints.
        FingerprintManager fingerprints = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprints == null || !fingerprints.isHardwareDetected() || !fingerprints.hasEnrolledFingerprints()) {
            return;
        }

        // Kept in a field so onPause can cancel the read.
        mFingerprintSignal = new CancellationSignal();
        fingerprints.authenticate(null, mFingerprintSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onUnlocked();
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match only changes the message. The read keeps running, so another
                // finger can be tried.
                mTvMessage.setText(R.string.password_locker_wrong);
            }
        }, null);
    }
}
