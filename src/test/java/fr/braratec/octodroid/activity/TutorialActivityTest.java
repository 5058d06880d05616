/*
 * Tests the first-launch tutorial. This covers its storage-permission prompt, restoring a backup
 * from storage or from another installed edition, and its hand-over to MainActivity. setUp clears
 * the settings, so every test starts as a first launch. saveBackupThenClear writes one value,
 * backs it up through DataBackupStorage and clears the app config, so a successful restore shows
 * up as that value coming back. assertRestoredAndHome checks the value, the first-launch and
 * tutorial-ended flags, and the switch to MainActivity. The edition test lets one process play
 * both editions: it renames this app's package and wraps the context for the other side.
 */
package fr.braratec.octodroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.octodroid.tool.data.DataBackupReceiver;
import fr.braratec.octodroid.tool.data.DataBackupStorage;
import fr.braratec.octodroid.tool.data.PreferencesManager;

/**
 * The tutorial of a first launch: the welcome page, its backup restore from the storage or from
 * another installed edition, and the hand-over to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest
{
    /**
     * Package names the test gives the two editions: this install is renamed to PREMIUM, and PRO
     * is installed as the other edition.
     */
    private static final String PREMIUM = "fr.sampledev.printoid.phones.premium";
    private static final String PRO = "fr.sampledev.printoid.phones.pro";
    /**
     * The permission the backup answer receiver must be registered with. One test checks it, and
     * the edition test grants it.
     */
    private static final String BACKUP = "fr.sampledev.printoid.permission.BACKUP";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Another edition's context, for the side of the exchange that edition plays. */
    private static Context edition(final Context base, final String packageName)
    {
        // Only getPackageName is overridden; every other call goes to the base context, so the
        // other edition reads and writes the same preferences as this app.
        return new ContextWrapper(base)
        {
            @Override
            public String getPackageName()
            {
                return packageName;
            }
        };
    }

    @Before
    public void setUp()
    {
        // Clearing the settings restores the defaults of the "first-launch" and "tutorial-ended"
        // flags. The separate app config is left alone here.
        PreferencesManager.getSettings(mApp).edit().clear().commit();
    }

    /** Settings a former install saved, then a fresh install's empty settings. */
    private void saveBackupThenClear()
    {
        // Both storage permissions are granted, since the backup writes to storage and the
        // tutorial later reads it back.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferencesManager.getAppConfig(mApp).edit().putFloat("move-distance", 42f).commit();
        assertEquals(DataBackupStorage.Status.OK, DataBackupStorage.backup(mApp));
        // After the clear only a restore can bring back 42; the default read in
        // assertRestoredAndHome is 0.
        PreferencesManager.getAppConfig(mApp).edit().clear().commit();
    }

    private static boolean shown(View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }

    private void assertRestoredAndHome(TutorialActivity tutorial)
    {
        assertEquals(42f, PreferencesManager.getAppConfig(mApp).getFloat("move-distance", 0f), 0.001f);
        // The default is true, so a false here proves the flag was written.
        assertFalse(PreferencesManager.getSettings(mApp).getBoolean("first-launch", true));
        assertTrue(PreferencesManager.getSettings(mApp).getBoolean("tutorial-ended", false));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstLaunchOpensTheTutorialWhichAsksForStorageAndEndsInTheHomeScreen()
    {
        // The home screen finishes in onCreate, so the system goes no further with it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // MainActivity sends this first launch to the tutorial, and its intent is reused to build
        // the tutorial.
        final Intent tutorialIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        final TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        // Idling the main looper runs posted work, so the permission dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Without the storage permission, the welcome page asks for it.
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tutorial.getString(R.string.tutorial_backup_read_permission_msg),
                     shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionHelper.READ_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(tutorial).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission and calls the result method by hand.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tutorial.onRequestPermissionsResult(PermissionHelper.READ_EXTERNAL_STORAGE_REQUEST_CODE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                            new int[] {PackageManager.PERMISSION_GRANTED});
        // No backup and no other edition: nothing to restore.
        assertFalse(shown(tutorial.findViewById(R.id.ll_backup_from_sdcard)));
        assertFalse(shown(tutorial.findViewById(R.id.ll_backup_from_other_version)));

        tutorial.findViewById(R.id.tutorial_end_button).performClick();
        assertTrue(PreferencesManager.getSettings(mApp).getBoolean("tutorial-ended", false));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        // The home screen now stays.
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }

    @Test
    public void backupOnTheStorageIsRestored()
    {
        saveBackupThenClear();
        // Built without an intent. The backup saved above makes the storage row visible, while no
        // other edition is installed.
        final TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        final View row = tutorial.findViewById(R.id.ll_backup_from_sdcard);
        assertTrue(shown(row));
        assertFalse(shown(tutorial.findViewById(R.id.ll_backup_from_other_version)));

        row.performClick();
        assertRestoredAndHome(tutorial);
    }

    @Test
    public void backupAnswersAreHeardFromTheEditionsOnly()
    {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() runs far enough for the tutorial to register its broadcast receivers.
        Robolectric.buildActivity(TutorialActivity.class).setup();
        // It stays "none" if no receiver listens for the answer action, so the assertion fails
        // with a readable value.
        String permission = "none";
        for (ShadowApplication.Wrapper receiver : shadowOf(mApp).getRegisteredReceivers())
        {
            if (receiver.intentFilter.hasAction(DataBackupReceiver.ACTION_RESPONSE_BACKUP))
            {
                permission = receiver.broadcastPermission;
            }
        }
        // The answer receiver is registered with the BACKUP permission, so only senders holding it
        // can reach it.
        assertEquals(BACKUP, permission);
    }

    @Test
    public void backupOfAnotherInstalledEditionIsRequestedAndRestored()
    {
        // The editions, signed alike, hold the backup permission; one process plays both here.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, BACKUP);
        final PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        pro.applicationInfo = new ApplicationInfo();
        pro.applicationInfo.packageName = PRO;
        // Installing PRO in the shadow package manager lets the tutorial find another edition.
        shadowOf(mApp.getPackageManager()).installPackage(pro);

        // The editions are told apart by their package: this install plays the premium one.
        final Object apk = ReflectionHelpers.getField(mApp.getBaseContext(), "mPackageInfo");
        // Reflection changes the package name held by the base context, so getPackageName reports
        // PREMIUM without a second app.
        ReflectionHelpers.setField(apk, "mPackageName", PREMIUM);
        assertEquals(PREMIUM, mApp.getPackageName());

        final TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertFalse(shown(tutorial.findViewById(R.id.ll_backup_from_sdcard)));
        final View row = tutorial.findViewById(R.id.ll_backup_from_other_version);
        assertTrue(shown(row));
        // The row's label is formatted with the name string of the PRO edition.
        assertEquals(tutorial.getString(R.string.tutorial_backup_from_other_app, tutorial.getString(R.string.tutorial_backup_from_other_app_pro)),
                     ((TextView) tutorial.findViewById(R.id.tv_backup_from_other_version)).getText().toString());

        row.performClick();
        final List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast is the request the row click sent. It targets the PRO package
        // explicitly and names this install in "extra.caller".
        final Intent request = sent.get(sent.size() - 1);
        assertEquals(DataBackupReceiver.ACTION_REQUEST_BACKUP, request.getAction());
        assertEquals(PRO, request.getComponent().getPackageName());
        assertEquals(PREMIUM, request.getStringExtra("extra.caller"));

        // The other edition cannot write: the user is told.
        tutorial.sendBroadcast(new Intent(DataBackupReceiver.ACTION_RESPONSE_BACKUP)
                .putExtra("extra.caller", PRO).putExtra("extra.receiver", PREMIUM).putExtra("extra.status", -2));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertEquals(tutorial.getString(R.string.tutorial_backup_from_other_error_permission, tutorial.getString(R.string.tutorial_backup_from_other_app_pro)),
                     shadowOf(error).getMessage().toString());
        // Dismissed so it does not stay as the latest dialog while the restore runs.
        error.dismiss();

        // The other edition backs its settings up and answers; the welcome page restores them.
        PreferencesManager.getAppConfig(mApp).edit().putFloat("move-distance", 42f).commit();
        // The receiver runs as PRO: it backs up and answers the request the tutorial sent.
        new DataBackupReceiver().onReceive(edition(mApp, PRO), request);
        // Cleared after the backup, so only the restore the answer triggers can bring the value
        // back.
        PreferencesManager.getAppConfig(mApp).edit().clear().commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertRestoredAndHome(tutorial);
    }
}
