/*
 * Exercises PrinterProfile's static state against the SharedPreferences files that
 * PreferencesManager hands out. Setters change the selected profile in memory,
 * updateSelectedProfile writes it, and load reads every profile back, so each test writes before
 * it reloads. One test seeds older flat keys across three preference files and checks that a
 * single load turns them into one profile. Another sends profiles and settings through
 * DataBackupReceiver and DataBackupStorage and back.
 */
package fr.braratec.octodroid.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import fr.braratec.octodroid.tool.data.DataBackupReceiver;
import fr.braratec.octodroid.tool.data.DataBackupStorage;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Printer profiles: storage, profile operations, migrations of older data, and the data backup.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterProfileTest
{
    /**
     * Every preference file below is read through this one application context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // AppConfig is used only through static calls, so it is loaded again before each test; the
        // null passes no JSON.
        AppConfig.loadFromJson(mContext, null);
    }

    @Test
    public void eachProfileKeepsItsAppSettingsAndTheLastOneStays()
    {
        // The count of 2 is saved while the first profile is selected and the second profile saves
        // 1. Selecting profile 0 again must bring back 2, which shows that AppConfig values follow
        // the profile.
        AppConfig.setExtrudersCount(2);
        AppConfig.save(mContext);
        PrinterProfile.load(mContext);
        PrinterProfile.setLanIp("127.0.0.20");
        PrinterProfile.setLanPort(5000);
        PrinterProfile.updateSelectedProfile(mContext);
        String firstId = PrinterProfile.getProfileId();

        AppConfig.setExtrudersCount(1);
        AppConfig.save(mContext);
        // The new profile becomes the current one, as the changed id after updateSelectedProfile
        // shows.
        PrinterProfile.createNewProfile(mContext);
        PrinterProfile.updateSelectedProfile(mContext);
        assertNotEquals(firstId, PrinterProfile.getProfileId());

        PrinterProfile.load(mContext);
        PrinterProfile.selectProfile(mContext, 0);
        assertEquals("127.0.0.20:5000", PrinterProfile.getFormattedLanIp());
        assertEquals(firstId, PrinterProfile.getProfileId());
        assertEquals(2, AppConfig.getExtrudersCount());

        // saveConnectionSettings writes at once: the reload that follows reads the preferred port
        // back from storage.
        PrinterProfile.saveConnectionSettings(mContext, "/dev/ttyUSB1", "_default", true, false);
        PrinterProfile.load(mContext);
        assertEquals("/dev/ttyUSB1", PrinterProfile.getPreferredTTY());

        // With two profiles the current one can be deleted; once only one is left, the call
        // returns false and keeps it.
        assertTrue(PrinterProfile.deleteCurrentProfile(mContext));
        assertFalse(PrinterProfile.deleteCurrentProfile(mContext));
    }

    @Test
    public void olderDataIsMigratedOnce()
    {
        // Seeds the older layout: printer, SSH and app settings sit in three separate files under
        // flat keys, plus a JSON string of options.
        PreferencesManager.getOctoPrintProfiles(mContext).edit()
                .putString("printer-name", "Old").putString("ip", "127.0.0.3").putInt("port", 8080)
                .putString("api-key", "K").putInt("baudrate", 115200)
                .putString("config-json", "{\"enable-ssl\": true, \"enable-basic-auth\": true, \"basic-auth-login\": \"maker\"}").commit();
        PreferencesManager.getSshConfig(mContext).edit()
                .putString("ssh-login", "pi").putString("ssh-password", "raspberry").putInt("port", 2222).commit();
        PreferencesManager.getAppConfig(mContext).edit()
                .putBoolean("enable-ssl", true).putBoolean("enable-basic-auth", true)
                .putString("basic-auth-login", "maker").putString("basic-auth-pwd", "pwd").commit();

        // This one load reads the older keys and builds the profile from them.
        PrinterProfile.load(mContext);

        assertEquals(1, PrinterProfile.getProfilesCount());
        // The address came with a port and is outside the 192 range, so it lands in the WAN fields
        // and the LAN address stays empty; the formatted WAN value joins address and port with a
        // colon.
        assertEquals("3.11: a non-192 address with a WAN port is the WAN address", "", PrinterProfile.getLanIp());
        assertEquals("127.0.0.3:8080", PrinterProfile.getFormattedWanIp());
        assertEquals("127.0.0.3:8080", PrinterProfile.getProfile(0).getFormattedWanIp());
        // The SSH login and port come from the SSH file. SSL and basic auth are set both in the
        // JSON string and in the app file, and they end up on the profile.
        assertEquals("3.01", "pi", PrinterProfile.getSshLogin());
        assertEquals(2222, PrinterProfile.getSshPort());
        assertTrue("5.17", PrinterProfile.isEnableSSL());
        assertTrue(PrinterProfile.getProfile(0).isEnableBasicAuth());
        assertEquals("maker", PrinterProfile.getProfile(0).getBasicAuthLogin());
        // The migrated profile gets a non-empty id, and it is the same id that profile 0 reports.
        String id = PrinterProfile.getProfileId();
        assertFalse(id.isEmpty());
        assertEquals(id, PrinterProfile.getProfile(0).getProfileId());
        SharedPreferences prefs = PreferencesManager.getOctoPrintProfiles(mContext);
        // Both compat markers are written into the profiles file, and the second load below relies
        // on them.
        assertTrue(prefs.contains("compat-3.11") && prefs.contains("compat-5.17"));

        // A second load changes nothing.
        PrinterProfile.setSshLogin("admin");
        // A change is saved, then loaded again. Had the migration run a second time, the older
        // login would be back in place of "admin"; the assertions show it is not, and that the id
        // and WAN address hold.
        PrinterProfile.updateSelectedProfile(mContext);
        PrinterProfile.load(mContext);
        assertEquals("admin", PrinterProfile.getSshLogin());
        assertEquals(id, PrinterProfile.getProfileId());
        assertEquals("127.0.0.3", PrinterProfile.getWanIp());
    }

    @Test
    public void backupToStorageAndRestore()
    {
        PrinterProfile.load(mContext);
        // Gives the backup more than defaults to carry: a second profile named "Saved", plus a
        // settings file holding a boolean and a string set.
        PrinterProfile.createNewProfile(mContext);
        PrinterProfile.setPrinterName("Saved");
        PrinterProfile.updateSelectedProfile(mContext);
        PreferencesManager.getSettings(mContext).edit().putBoolean("tutorial-ended", true).putStringSet("set", Collections.singleton("kept")).commit();

        // Another edition asks for a backup: the receiver writes it and answers.
        List<Intent> answers = new ArrayList<>();
        // Registers for the response action so the broadcast has a receiver in this process; the
        // checks below read Robolectric's record of sent broadcasts.
        mContext.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent);
            }
        }, new IntentFilter(DataBackupReceiver.ACTION_RESPONSE_BACKUP));
        // The receiver is called directly with the request another edition would send:
        // extra.caller names the asker and extra.receiver the package that should write the
        // backup.
        new DataBackupReceiver().onReceive(mContext, new Intent(DataBackupReceiver.ACTION_REQUEST_BACKUP)
                .putExtra("extra.caller", "other.edition").putExtra("extra.receiver", mContext.getPackageName()));
        // Work posted to the main looper runs only when the looper is idled, so the backup and its
        // answer are complete after this line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DataBackupStorage.hasBackup());
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(DataBackupReceiver.ACTION_RESPONSE_BACKUP, answer.getAction());
        // The answer carries status 0 and swaps caller and receiver, so it goes back to the
        // package that asked.
        assertEquals(0, answer.getIntExtra("extra.status", 1));
        assertEquals(mContext.getPackageName(), answer.getStringExtra("extra.caller"));
        assertEquals("other.edition", answer.getStringExtra("extra.receiver"));

        // Both files are wiped, so only restore can bring the values back.
        PreferencesManager.getOctoPrintProfiles(mContext).edit().clear().commit();
        PreferencesManager.getSettings(mContext).edit().clear().commit();
        assertEquals(DataBackupStorage.Status.OK, DataBackupStorage.restore(mContext));
        PrinterProfile.load(mContext);
        assertEquals("Saved", PrinterProfile.getPrinterName());
        assertTrue(PreferencesManager.getSettings(mContext).getBoolean("tutorial-ended", false));
        // The string set survives the round trip as a set, along with the boolean.
        assertEquals(Collections.singleton("kept"), PreferencesManager.getSettings(mContext).getStringSet("set", null));

        // Asking another edition sends the request to its receiver.
        DataBackupReceiver.requestBackup(mContext, mContext.getPackageName(), "other.edition");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Robolectric lists broadcasts in the order they were sent, so the newest one is last.
        Intent request = sent.get(sent.size() - 1);
        assertEquals("other.edition", request.getComponent().getPackageName());
        assertEquals(mContext.getPackageName(), request.getStringExtra("extra.caller"));
    }
}
