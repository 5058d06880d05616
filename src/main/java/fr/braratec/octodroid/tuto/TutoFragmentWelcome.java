/*
 * Shows the first tutorial page with a pulsing welcome and, on first launch, offers to restore
 * earlier settings either from a local backup or from another installed edition of the app.
 * onResume checks the read permission, then checkBackupOptions picks which of the two restore rows
 * to show and stores the other edition's package in mOtherInstalledPackage. Tapping a row either
 * restores directly through BackupManager or asks the other edition for a backup, whose broadcast
 * answer is caught by mBackupReceiver while the fragment is resumed. A successful restore clears
 * the first-launch flag, so the offer is not made again.
 */
package fr.braratec.octodroid.tuto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.activity.TutorialActivity;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.fragment.tuto.TutoFragment;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.octodroid.tool.data.DataBackupReceiver;
import fr.braratec.octodroid.tool.data.DataBackupStorage;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.ui.BackupManager;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.octodroid.ui.view.PulseView;

public class TutoFragmentWelcome extends TutoFragment implements View.OnClickListener
{
    private PulseView mPulseView;
    private TextView mTvWelcomeMessage;
    private TextView mTvWelcomeSubMessage;
    private ImageView mIvBackupFromSdcard;
    private TextView mTvBackupFromSdcard;
    private LinearLayout mLlBackupFromSdcard;
    private ImageView mIvBackupFromPrintoid;
    private TextView mTvBackupFromPrintoid;
    private LinearLayout mLlBackupFromPrintoid;

    /**
     * Package of the other edition found by checkBackupOptions, or null before detection or when
     * none is installed; the receiver and the label both depend on it.
     */
    private String mOtherInstalledPackage;

    private SharedPreferences mSettings;
    /**
     * Tracks whether mBackupReceiver is registered, so onResume never registers it twice and
     * onPause only unregisters it when registered, since unregistering an unknown receiver throws.
     */
    private boolean mRegistered;

    private Vibration mVibration;

    /**
     * Handles the other edition's answer to a backup request, and only while registered between
     * onResume and onPause.
     */
    private final BroadcastReceiver mBackupReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent!=null)
            {
                final String action = intent.getAction();

                if("fr.sampledev.printoid.RESPONSE_BACKUP".equals(action))
                {
                    final Bundle extras = intent.getExtras();

                    if(extras!=null)
                    {
                        final String caller   = extras.getString("extra.caller");
                        final String receiver = extras.getString("extra.receiver");

                        // The answer is accepted only if it is addressed to this package and comes
                        // from the edition detected earlier, so an answer arriving before
                        // detection (null field) is dropped.
                        if(context.getPackageName().equals(receiver)&&mOtherInstalledPackage!=null&&mOtherInstalledPackage.equals(caller))
                        {
                            // A missing status reads as 1, which matches no case and does nothing;
                            // only 0 and the three negative codes trigger an action.
                            final int status = extras.getInt("extra.status", 1);

                            switch(status)
                            {
                                case 0:
                                    // Status 0 runs the same restore as tapping the local-backup
                                    // row.
                                    requestBackupFromSDCard();
                                    break;

                                case -3:
                                    // Each negative status only changes the message shown; the
                                    // dialog text is also filled with the other edition's label.
                                    alertBackupOtherResult(R.string.tutorial_backup_from_other_error_unknown);
                                    break;

                                case -2:
                                    alertBackupOtherResult(R.string.tutorial_backup_from_other_error_permission);
                                    break;

                                case -1:
                                    alertBackupOtherResult(R.string.tutorial_backup_from_other_error);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Settings and vibration are created once per fragment and reused by onResume, onClick and
        // the restore step.
        mSettings  = PreferencesManager.getSettings(getContext());
        mVibration = new Vibration(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.octo_frame_tutorial_welcome,container,false);

        mPulseView                 = view.findViewById(R.id.pb_loading);
        mTvWelcomeMessage          = view.findViewById(R.id.tv_welcome_message);
        mTvWelcomeSubMessage       = view.findViewById(R.id.tv_welcome_sub_message);
        mLlBackupFromSdcard        = view.findViewById(R.id.ll_backup_from_sdcard);
        mIvBackupFromSdcard        = view.findViewById(R.id.iv_backup_from_sdcard);
        mTvBackupFromSdcard        = view.findViewById(R.id.tv_backup_from_sdcard);
        mLlBackupFromPrintoid      = view.findViewById(R.id.ll_backup_from_other_version);
        mIvBackupFromPrintoid      = view.findViewById(R.id.iv_backup_from_other_version);
        mTvBackupFromPrintoid      = view.findViewById(R.id.tv_backup_from_other_version);

        // The theme is applied to the whole inflated tree after the views are looked up, so it
        // reaches every restore row as well.
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mPulseView.start();

        // The trial flag is tested first, so if both flavor flags were true the reduced texts
        // would win; with neither set the layout's own texts stay.
        if(getResources().getBoolean(R.bool.flavor_trial_tutorial))
        {
            mTvWelcomeMessage.setText(R.string.tutorial_reduced_message_welcome);
            mTvWelcomeSubMessage.setText(R.string.tutorial_reduced_message_welcome_2);
        }
        else if(getResources().getBoolean(R.bool.flavor_premium_tutorial))
        {
            mTvWelcomeSubMessage.setText(R.string.tutorial_extended_message_welcome_2);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When running as the trial edition, the whole restore offer is skipped and both rows keep
        // their layout state.
        if(!"fr.sampledev.printoid.phones.trial".equals(getContext().getPackageName()))
        {
            // With no stored value the key defaults to true, so a fresh install is treated as a
            // first launch until a restore succeeds.
            if(mSettings.getBoolean("first-launch", true))
            {
                if(PermissionHelper.hasReadPermission(getContext()))
                {
                    // The offer is rebuilt on every resume, so a backup or edition that appears
                    // while paused is picked up.
                    checkBackupOptions();

                    if(!mRegistered)
                    {
                        mRegistered = true;
                        // Only the editions, signed alike, hold the permission the answer needs.
                        getContext().registerReceiver(mBackupReceiver, new IntentFilter("fr.sampledev.printoid.RESPONSE_BACKUP"), "fr.sampledev.printoid.permission.BACKUP", null);
                    }
                }
                else
                {
                    alertNeedReadPermission();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        if(mRegistered)
        {
            mRegistered = false;
            // Cleared before unregistering so the flag matches the state even if the next resume
            // registers again.
            getContext().unregisterReceiver(mBackupReceiver);
        }

        super.onPause();
    }

    private void alertNeedReadPermission()
    {
        // Explains why read access is needed before asking for it; OK hands over to the activity,
        // Cancel leaves the rows as they are.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));

        builder.setTitle(getContext().getString(R.string.tutorial_backup_read_permission_title));
        builder.setMessage(R.string.tutorial_backup_read_permission_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                ((TutorialActivity)getActivity()).getPermissions().checkReadPermission();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Receives the outcome of the read-permission request: granted rebuilds the offer as onResume
     * would, denied hides both restore rows.
     */
    public void onReadPermissionResult(boolean granted)
    {
        if(granted)
            checkBackupOptions();
        else
        {
            mLlBackupFromSdcard.setVisibility(View.GONE);
            mLlBackupFromPrintoid.setVisibility(View.GONE);
        }
    }

    /**
     * A local backup takes precedence: the other-edition row is only considered when none exists,
     * and at most one row is ever visible.
     */
    private void checkBackupOptions()
    {
        if(DataBackupStorage.hasBackup())
        {
            mLlBackupFromSdcard.setVisibility(View.VISIBLE);
            mLlBackupFromPrintoid.setVisibility(View.GONE);

            // Listeners go on the row, its icon and its text, so a tap anywhere on the row reaches
            // onClick.
            mLlBackupFromSdcard.setOnClickListener(this);
            mIvBackupFromSdcard.setOnClickListener(this);
            mTvBackupFromSdcard.setOnClickListener(this);
        }
        else
        {
            // Detection happens here, so mOtherInstalledPackage is only set once the read
            // permission is held.
            mOtherInstalledPackage = getOtherVersionInstalled();

            if(!TextUtils.isEmpty(mOtherInstalledPackage))
            {
                mLlBackupFromSdcard.setVisibility(View.GONE);
                mLlBackupFromPrintoid.setVisibility(View.VISIBLE);

                mLlBackupFromPrintoid.setOnClickListener(this);
                mIvBackupFromPrintoid.setOnClickListener(this);
                mTvBackupFromPrintoid.setOnClickListener(this);

                Drawable icon = getIconFromPackage(mOtherInstalledPackage);

                // Falls back to this app's own icon when the other edition's icon cannot be
                // loaded, for instance if it was removed since detection.
                if(icon==null)
                    icon = getIconFromPackage(getContext().getPackageName());

                mIvBackupFromPrintoid.setImageDrawable(icon);

                final String version = getOtherVersionInstalledLabel();
                mTvBackupFromPrintoid.setText(getString(R.string.tutorial_backup_from_other_app, version));
            }
            else
            {
                mLlBackupFromSdcard.setVisibility(View.GONE);
                mLlBackupFromPrintoid.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Vibrates on every click this fragment handles, before deciding which row was hit.
        mVibration.normal();

        if(view.equals(mLlBackupFromSdcard) || view.equals(mIvBackupFromSdcard) || view.equals(mTvBackupFromSdcard))
            requestBackupFromSDCard();

        else if(view.equals(mLlBackupFromPrintoid) || view.equals(mIvBackupFromPrintoid) || view.equals(mTvBackupFromPrintoid))
            requestBackupFromPackage(mOtherInstalledPackage);
    }

    @SuppressLint("CommitPrefEdits")
    private boolean requestBackupFromSDCard()
    {
        // The restore result decides whether the first launch is marked finished; a failed restore
        // leaves the offer in place for the next resume.
        final boolean result = BackupManager.restore(getActivity());

        if(result)
        {
            // Each flag is written with its own synchronous commit, so both are on disk before the
            // method returns and the onResume check sees first-launch as false.
            mSettings.edit().putBoolean("first-launch", false).commit();
            mSettings.edit().putBoolean("tutorial-ended", true).commit();
        }

        return result;
    }

    private boolean requestBackupFromPackage(@NonNull String packageName)
    {
        // Only sends the request; the outcome arrives later through mBackupReceiver, which is why
        // this always returns true.
        DataBackupReceiver.requestBackup(getContext(), getContext().getPackageName(), packageName);
        return true;
    }

    private void alertBackupOtherResult(@StringRes int messageID)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));

        // The title of the permission dialog is reused for every result message.
        builder.setTitle(getContext().getString(R.string.tutorial_backup_read_permission_title));
        builder.setMessage(getString(messageID, getOtherVersionInstalledLabel()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns the first other edition found, in a fixed order per running package; e.g. running as
     * pro with premium and trial both installed gives premium, and an unrecognised running package
     * always gives null.
     */
    @Nullable
    private String getOtherVersionInstalled()
    {
        String otherPackage = null;

        final String thisPackage = getContext().getPackageName();

        if("fr.sampledev.printoid.phones.premium".equals(thisPackage))
        {
            if(isPackageInstalled("fr.sampledev.printoid.phones.pro"))
                otherPackage = "fr.sampledev.printoid.phones.pro";

            else if(isPackageInstalled("fr.sampledev.printoid.phones.trial"))
                otherPackage = "fr.sampledev.printoid.phones.trial";
        }
        else if("fr.sampledev.printoid.phones.pro".equals(thisPackage))
        {
            if(isPackageInstalled("fr.sampledev.printoid.phones.premium"))
                otherPackage = "fr.sampledev.printoid.phones.premium";

            else if(isPackageInstalled("fr.sampledev.printoid.phones.trial"))
                otherPackage = "fr.sampledev.printoid.phones.trial";
        }
        else if("fr.sampledev.printoid.phones.trial".equals(thisPackage))
        {
            if(isPackageInstalled("fr.sampledev.printoid.phones.premium"))
                otherPackage = "fr.sampledev.printoid.phones.premium";

            else if(isPackageInstalled("fr.sampledev.printoid.phones.pro"))
                otherPackage = "fr.sampledev.printoid.phones.pro";
        }

        return otherPackage;
    }

    /**
     * Maps mOtherInstalledPackage to its display label; for null or any other value it returns an
     * empty string, so the formatted messages still build.
     */
    @NonNull
    private String getOtherVersionInstalledLabel()
    {
        return "fr.sampledev.printoid.phones.premium".equals(mOtherInstalledPackage) ? getString(R.string.tutorial_backup_from_other_app_premium) :
               "fr.sampledev.printoid.phones.pro".equals(mOtherInstalledPackage)     ? getString(R.string.tutorial_backup_from_other_app_pro)     :
               "fr.sampledev.printoid.phones.trial".equals(mOtherInstalledPackage)   ? getString(R.string.tutorial_backup_from_other_app_trial)   : "";
    }

    private boolean isPackageInstalled(@NonNull String targetPackage)
    {
        boolean isInstalled;
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only signal used here; the returned info is discarded.
            getContext().getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Returns null instead of throwing when the package is unknown, letting checkBackupOptions
     * choose the fallback icon.
     */
    @Nullable
    private Drawable getIconFromPackage(@NonNull String targetPackage)
    {
        Drawable icon = null;
        try
        {
            icon = getContext().getPackageManager().getApplicationIcon(targetPackage);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        return icon;
    }
}
