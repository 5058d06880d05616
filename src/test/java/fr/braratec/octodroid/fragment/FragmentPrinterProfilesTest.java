/*
 * Drives the printer profiles editor inside a Robolectric-run MainActivity, connected to a local
 * OctoPrintServer that is started before each test and stopped after it. Each test calls open to
 * reach the editor and keeps the activity and editor fragment in fields. It then edits fields with
 * ScreensTestSupport.setText, clicks the editor's icons and chips, and answers any dialogs.
 * Results are checked in the static PrinterProfile store after PrinterProfile.load rereads what
 * was saved. Each dialog step idles the main looper first, so posted dialog and fragment work has
 * run before ShadowAlertDialog or the views are read.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.setText;
import static fr.braratec.octodroid.fragment.ScreensTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.qrcode.QrCodeScanner;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import stub.octoprint.OctoPrintServer;

/**
 * The printer profiles editor as the home screen opens it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FragmentPrinterProfilesTest
{
    private OctoPrintServer mServer;
    private MainActivity mActivity;
    private FragmentPrinterProfiles mEditor;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /**
     * With firstLaunch true, the test expects the home screen to show the editor by itself, so
     * startPrinterProfiles is only called on a normal launch. Either way the editor comes from the
     * activity's fragment helper, and its root view is returned for all later field lookups.
     */
    private View open(boolean firstLaunch)
    {
        mActivity = ScreensTestSupport.startHome(mServer, firstLaunch);
        if(!firstLaunch)
        {
            mActivity.getActions().startPrinterProfiles();
        }
        mEditor = mActivity.getFragments().getPrinterProfiles();
        return mEditor.getView();
    }

    private static AlertDialog dialog()
    {
        // Clicks only post the dialog, so the looper is idled first; without it getLatestDialog
        // could still return an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idling after the click lets the button's handler, and any fragment change it posts,
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects the validate click to be refused with an error dialog, and returns that dialog's
     * message after dismissing it, so a test can correct one field and validate again.
     */
    private String validateError(View root)
    {
        root.findViewById(R.id.iv_validate).performClick();
        final AlertDialog d = dialog();
        final String message = shadowOf(d).getMessage().toString();
        d.dismiss();
        return message;
    }

    private void clickChip(View root, String label)
    {
        // Chips hold their label in tv_item_index: numbered chips select a profile and the "+"
        // chip adds one, as the tests use them.
        final ViewGroup chips = (ViewGroup) root.findViewById(R.id.ll_printer_profiles_container);
        for(int i = 0; i < chips.getChildCount(); i++)
        {
            final TextView chip = (TextView) chips.getChildAt(i).findViewById(R.id.tv_item_index);
            if(label.equals(chip.getText().toString()))
            {
                chip.performClick();
                return;
            }
        }
        // Failing loudly here stops a test from going on silently when a chip is missing.
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void validateChecksTheFormThenSavesAndLeaves()
    {
        final View root = open(false);
        // The editor opens filled with the current profile, named Workshop in this setup.
        assertEquals("Workshop", text(root, R.id.et_printer_name));

        // Each field is broken, checked against its own error text, then restored before the next
        // one. This way every validation fails only on the field under test, in the order name,
        // IP, port, API key.
        setText(root, R.id.et_printer_name, "");
        assertEquals(mEditor.getString(R.string.config_error_printer_name), validateError(root));
        setText(root, R.id.et_printer_name, "Bench");
        final String lan = text(root, R.id.et_lan_ip);
        setText(root, R.id.et_lan_ip, "");
        assertEquals(mEditor.getString(R.string.config_error_ip), validateError(root));
        setText(root, R.id.et_lan_ip, lan);
        final String port = text(root, R.id.et_lan_port);
        // A port of 0 is refused with the port error.
        setText(root, R.id.et_lan_port, "0");
        assertEquals(mEditor.getString(R.string.config_error_port), validateError(root));
        setText(root, R.id.et_lan_port, port);
        setText(root, R.id.et_api_key, "");
        assertEquals(mEditor.getString(R.string.config_error_api_key), validateError(root));
        setText(root, R.id.et_api_key, "NEWKEY");

        // With every field valid, validate saves and closes the editor. Idling lets the posted
        // close run before the flag is read.
        root.findViewById(R.id.iv_validate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.getActions().mPrinterProfilesShowing);
        // Reloading reads back what was stored, not just what the editor holds in memory.
        PrinterProfile.load(mActivity);
        assertEquals("Bench", PrinterProfile.getPrinterName());
        assertEquals("NEWKEY", PrinterProfile.getApiKey());
        // The saved name replaces the first entry of the configured profile list, not adding a new
        // one.
        assertEquals("Bench", PrinterProfile.getNameOfConfiguredProfiles()[0]);
    }

    @Test
    public void addSelectWithUnsavedChangesAndDelete()
    {
        final View root = open(false);
        // With a single profile the delete icon is hidden; it appears once a second profile
        // exists.
        assertEquals(View.GONE, root.findViewById(R.id.iv_delete_profile).getVisibility());

        // "+" adds the profile at once, so the count is already 2 and the form starts empty.
        clickChip(root, "+");
        assertEquals(2, PrinterProfile.getProfilesCount());
        assertEquals("", text(root, R.id.et_printer_name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_delete_profile).getVisibility());
        setText(root, R.id.et_printer_name, "Second");
        setText(root, R.id.et_lan_ip, "127.0.0.1");
        setText(root, R.id.et_api_key, "KEY2");

        // Leaving the edited profile asks first; "yes" keeps the edits.
        clickChip(root, "1");
        // Selecting another chip with unsaved edits shows a confirmation dialog; its positive
        // button stores the edits and then switches.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Workshop", text(root, R.id.et_printer_name));
        // Selection is back on index 0, while index 1 kept the name typed before switching.
        assertEquals(0, PrinterProfile.getSelectedProfileIndex());
        assertEquals("Second", PrinterProfile.getNameOfConfiguredProfiles()[1]);

        clickChip(root, "2");
        assertEquals("Second", text(root, R.id.et_printer_name));
        // Deleting also asks first. After the positive answer, one profile is left and the form
        // shows it.
        root.findViewById(R.id.iv_delete_profile).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, PrinterProfile.getProfilesCount());
        assertEquals("Workshop", text(root, R.id.et_printer_name));
    }

    @Test
    public void sslWarningUntilAcknowledgedAndQuitSavesTheProfile()
    {
        final View root = open(false);
        // Kept so the warning can be shown to be a new dialog rather than one left from opening
        // the editor.
        final AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // The SSL box sits in the advanced settings, which must be opened before it can be
        // clicked.
        root.findViewById(R.id.ll_advanced_settings_button).performClick();
        root.findViewById(R.id.cb_setting_enable_ssl).performClick();
        final AlertDialog warning = dialog();
        assertNotSame(before, warning);
        assertEquals(mEditor.getString(R.string.alert_ssl_issues_title), shadowOf(warning).getTitle().toString());
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the warning stores alert-ssl-issues as false, which stops it from showing
        // again.
        assertFalse(PreferencesManager.getSettings(mActivity).getBoolean("alert-ssl-issues", true));
        root.findViewById(R.id.cb_setting_enable_ssl).performClick();
        // The latest dialog is still the first warning, so this click raised no new one. The next
        // click checks the box again.
        assertSame(warning, dialog());
        root.findViewById(R.id.cb_setting_enable_ssl).performClick();

        // Leaving with changes: "yes" stores them in the profile list too.
        setText(root, R.id.et_printer_name, "Renamed");
        // Asking to leave while the name is changed brings up a dialog, and its positive button
        // saves and closes the editor.
        mActivity.getActions().onPrinterProfilesClicked();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(mActivity.getActions().mPrinterProfilesShowing);
        PrinterProfile.load(mActivity);
        assertEquals("Renamed", PrinterProfile.getNameOfConfiguredProfiles()[0]);
    }

    @Test
    public void apiKeyReadFromAQrCodeWithOrWithoutThePermission()
    {
        final View root = open(false);
        final ShadowActivity activity = shadowOf(mActivity);

        // With the camera permission granted, the QR icon starts QrCodeScanner for a result with
        // request code 1994.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        root.findViewById(R.id.iv_qr_code).performClick();
        ShadowActivity.IntentForResult scan = activity.getNextStartedActivityForResult();
        assertEquals(QrCodeScanner.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1994, scan.requestCode);
        // The scanner covers the home screen: its result arrives before the home screen resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mActivity);
        activity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("key", "SCANNED1"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mActivity);
        // Idling lets the fragment apply the delivered key to the API key field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SCANNED1", text(root, R.id.et_api_key));

        // Without the permission, the scan starts once it is granted, and its key arrives too.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        root.findViewById(R.id.iv_qr_code).performClick();
        // Robolectric records the permission request as a started activity, which carries
        // CAMERA_PERMISSION_REQUEST_CODE.
        assertEquals(FragmentPrinterProfiles.CAMERA_PERMISSION_REQUEST_CODE, activity.getNextStartedActivityForResult().requestCode);
        // Granting through the activity's callback makes the editor start the scanner it held
        // back, seen as the next started activity.
        mActivity.onRequestPermissionsResult(FragmentPrinterProfiles.CAMERA_PERMISSION_REQUEST_CODE,
                                             new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        scan = activity.getNextStartedActivityForResult();
        assertEquals(1994, scan.requestCode);
        activity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("key", "SCANNED2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SCANNED2", text(root, R.id.et_api_key));

        // The scanned key stays with the edited profile: a new one starts empty.
        clickChip(root, "+");
        assertEquals("", text(root, R.id.et_api_key));
    }

    @Test
    public void editorReopensOnTheProfileTheSelectorPicked()
    {
        // Not final because the root view is read again after the editor reopens.
        View root = open(false);
        clickChip(root, "+");
        setText(root, R.id.et_printer_name, "Second");
        setText(root, R.id.et_lan_ip, "127.0.0.1");
        setText(root, R.id.et_api_key, "KEY2");
        // Validating saves both profiles and closes the editor, leaving the second one as the last
        // edited.
        root.findViewById(R.id.iv_validate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.getActions().mPrinterProfilesShowing);

        mActivity.getActions().onPrinterProfileSelectorClicked();
        final ViewGroup rows = (ViewGroup) mActivity.getFragments().getPrinterProfileSelector().getView().findViewById(R.id.ll_profiles_container);
        // Clicking the first row's name in the selector makes profile 0 current.
        rows.getChildAt(0).findViewById(R.id.tv_item_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PrinterProfile.getSelectedProfileIndex());

        mActivity.getActions().startPrinterProfiles();
        // The editor may build a new view when reopened, so the fields are read from a fresh root.
        root = mEditor.getView();
        assertEquals("Workshop", text(root, R.id.et_printer_name));
        // The editor shows the profile the selector picked, whose key is the server's, not the
        // profile last edited.
        assertEquals(mServer.getApiKey(), text(root, R.id.et_api_key));
    }

    @Test
    public void firstLaunchSavesTheFirstProfile()
    {
        // On first launch the editor is already showing with the first-profile title, and the chip
        // bar is hidden.
        final View root = open(true);
        assertTrue(mActivity.getActions().mPrinterProfilesShowing);
        assertEquals(mEditor.getString(R.string.config_printer_first_profile_title), text(root, R.id.tv_title));
        assertEquals(View.GONE, root.findViewById(R.id.hsv_printer_profiles).getVisibility());

        setText(root, R.id.et_printer_name, "First");
        setText(root, R.id.et_lan_ip, "127.0.0.1");
        // The server port is only known after it starts, so it is read from the server rather than
        // typed as a constant.
        setText(root, R.id.et_lan_port, String.valueOf(mServer.getPort()));
        setText(root, R.id.et_api_key, "FIRSTKEY");
        root.findViewById(R.id.iv_validate).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving the first profile clears the first-launch flag, so later launches open the home
        // screen normally.
        assertFalse(PreferencesManager.getSettings(mActivity).getBoolean("first-launch", true));
        assertFalse(mActivity.getActions().mPrinterProfilesShowing);
        PrinterProfile.load(mActivity);
        assertEquals("First", PrinterProfile.getPrinterName());
        assertEquals(mServer.getPort(), PrinterProfile.getLanPort());
    }
}
