/*
 * Maps physical key presses to DistantController calls and announces each accepted one in a toast.
 * handleKey first filters out events that neither carry the keyboard source bit nor come from a
 * device with a positive id. It then reads the server-up flag and the connection state from Memory
 * and picks at most one DistantController call from the key code, the Shift modifier and, for a
 * few letters, the configured keyboard layout. The returned Result decides both the toast and the
 * return value. The activity and toast given to the constructor are reused for every event.
 */
package fr.braratec.octodroid.ui.distant;

import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.dialog.Toast;

/**
 * KeyboardHelper class.
 *
 */
public class KeyboardHelper {

    /**
     * Passed to every DistantController call and used to format the toast text.
     */
    private MainActivity    mActivity;

    /**
     * Shown only for commands whose Result reports consumed.
     */
    private Toast           mToast;

    /**
     * Constructor.
     *
     * @param pActivity The activity.
     * @param pToast    The toast used to notify the executed command.
     */
    public KeyboardHelper(MainActivity pActivity, Toast pToast) {
        mActivity  = pActivity;
        mToast     = pToast;
    }

    /**
     * Handle a key down event.
     *
     * @param pKeyCode The key code.
     * @param pEvent   The event.
     *
     * @return True if the event has been consumed, false otherwise.
     */
    public boolean handleKey(int pKeyCode, KeyEvent pEvent) {
        // Stays false for filtered-out events, so they pass on to the caller's normal key
        // handling.
        boolean consumed = false;

        // A key from a device with id 0 or below counts only if its source includes the keyboard
        // bit, and the reverse also holds, so either condition alone lets the event through.
        if (((pEvent.getSource() & InputDevice.SOURCE_KEYBOARD) != 0) ||
                (pEvent.getDeviceId() > 0)) {

            // Keys matching no case, and cases whose conditions fail, keep this default-built
            // Result, so its consumed value decides what the method returns.
            DistantController.Result result = new DistantController.Result();
            // Both values are read once per event, even for keys that do not use them, and every
            // printer command receives the same snapshot.
            boolean serverUp = Memory.isServerUp();
            // Only the P case compares this string, against "Printing" and "Operational".
            String  printerState = Memory.Connection.Current.getState();

            switch (pKeyCode) {
                case KeyEvent.KEYCODE_2:
                    result = DistantController.showCommands(mActivity);
                    break;
                case KeyEvent.KEYCODE_8:
                    result = DistantController.showFiles(mActivity);
                    break;
                case KeyEvent.KEYCODE_9:
                    result = DistantController.showTimelapses(mActivity);
                    break;
                case KeyEvent.KEYCODE_1:
                    result = DistantController.showStreaming(mActivity);
                    break;
                case KeyEvent.KEYCODE_5:
                    result = DistantController.showPrinterProfiles(mActivity);
                    break;
                case KeyEvent.KEYCODE_3:
                    result = DistantController.showOctoPrintWebApp(mActivity);
                    break;
                case KeyEvent.KEYCODE_6:
                    result = DistantController.showAppSettings(mActivity);
                    break;
                case KeyEvent.KEYCODE_7:
                    result = DistantController.showAppInfos(mActivity);
                    break;
                case KeyEvent.KEYCODE_4:
                    result = DistantController.showPrintoidWebSite(mActivity);
                    break;
                case KeyEvent.KEYCODE_V:
                    result = DistantController.openRightPanel(mActivity);
                    break;
                case KeyEvent.KEYCODE_F:
                    result = DistantController.fullscreen(mActivity);
                    break;

                // Shift+P stops only while "Printing". Plain P prints when "Operational" and
                // Memory holds a non-empty job file name, and pauses while "Printing". For
                // example, plain P in "Operational" with no file loaded matches no branch and
                // leaves the default Result.
                case KeyEvent.KEYCODE_P:
                    if (pEvent.isShiftPressed()) {
                        if (printerState.equals("Printing"))
                            result = DistantController.stop(mActivity, serverUp);
                    } else if (printerState.equals("Operational") && !TextUtils.isEmpty(Memory.Job.File.getName()))
                        result = DistantController.print(mActivity, serverUp);
                    else if (printerState.equals("Printing"))
                        result = DistantController.pause(mActivity, serverUp);
                    break;

                // The AZERTY Z key sits where QWERTY and QWERTZ place W, so the same physical key
                // drives the Y/Z moves on every layout. On a QWERTY keyboard Z does nothing.
                case KeyEvent.KEYCODE_Z:
                    if (AppConfig.getKeyboardType() == AppConfig.KeyboardType.AZERTY) {
                        // Shift moves the Z axis, and the plain key moves Y. The same -1.0F
                        // argument is passed as in every other movement call here.
                        if (pEvent.isShiftPressed())
                            result = DistantController.axisZUp(mActivity, serverUp, -1.0F);
                        else
                            result = DistantController.axisYTop(mActivity, serverUp, -1.0F);
                    }
                    break;
                // Mirror of the Z case: W acts only on QWERTY or QWERTZ, so on AZERTY it is
                // ignored and cannot double up with Z.
                case KeyEvent.KEYCODE_W:
                    if (AppConfig.getKeyboardType() == AppConfig.KeyboardType.QWERTY ||
                        AppConfig.getKeyboardType() == AppConfig.KeyboardType.QWERTZ) {
                        if (pEvent.isShiftPressed())
                            result = DistantController.axisZUp(mActivity, serverUp, -1.0F);
                        else
                            result = DistantController.axisYTop(mActivity, serverUp, -1.0F);
                    }
                    break;
                // S needs no layout check because it keeps the same place on all three layouts;
                // Shift selects the Z-down move instead of Y.
                case KeyEvent.KEYCODE_S:
                    if (pEvent.isShiftPressed())
                        result = DistantController.axisZDown(mActivity, serverUp, -1.0F);
                    else
                        result = DistantController.axisYBottom(mActivity, serverUp, -1.0F);
                    break;
                // Shift homes only Z, and the plain key homes X and Y together.
                case KeyEvent.KEYCODE_H:
                    if (pEvent.isShiftPressed())
                        result = DistantController.axisZHome(mActivity, serverUp);
                    else
                        result = DistantController.axisXYHome(mActivity, serverUp);
                    break;
                // Q is the left-move key only on AZERTY, matching the physical position of QWERTY
                // A.
                case KeyEvent.KEYCODE_Q:
                    if (AppConfig.getKeyboardType() == AppConfig.KeyboardType.AZERTY)
                        result = DistantController.axisXLeft(mActivity, serverUp, -1.0F);
                    break;
                // A moves left only on QWERTY and QWERTZ, so on AZERTY the left move comes from Q
                // alone.
                case KeyEvent.KEYCODE_A:
                    if (AppConfig.getKeyboardType() == AppConfig.KeyboardType.QWERTY ||
                            AppConfig.getKeyboardType() == AppConfig.KeyboardType.QWERTZ)
                        result = DistantController.axisXLeft(mActivity, serverUp, -1.0F);
                    break;
                // D moves right on every layout, with no Shift variant.
                case KeyEvent.KEYCODE_D:
                    result = DistantController.axisXRight(mActivity, serverUp, -1.0F);
                    break;

                // C, E and R ignore Shift, so Shift+E behaves like E.
                case KeyEvent.KEYCODE_C:
                    result = DistantController.connect(mActivity, serverUp);
                    break;
                case KeyEvent.KEYCODE_E:
                    result = DistantController.extrude(mActivity, serverUp, -1.0F);
                    break;
                case KeyEvent.KEYCODE_R:
                    result = DistantController.retract(mActivity, serverUp, -1.0F);
                    break;
                // Shift flips the direction: J calls incrementFan and Shift+J calls decrementFan.
                case KeyEvent.KEYCODE_J:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementFan(mActivity, serverUp, -1.0F);
                    else
                        result = DistantController.incrementFan(mActivity, serverUp, -1.0F);
                    break;
                // I, K, L, O, T, Y and U each pass a fixed integer index to incrementExt, or to
                // decrementExt with Shift: I=5, K=0, L=1, T=2, Y=3, U=4, O=6.
                case KeyEvent.KEYCODE_I:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 5, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 5, -1.0F);
                    break;
                case KeyEvent.KEYCODE_K:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 0, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 0, -1.0F);
                    break;
                case KeyEvent.KEYCODE_L:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 1, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 1, -1.0F);
                    break;
                case KeyEvent.KEYCODE_O:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 6, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 6, -1.0F);
                    break;
                case KeyEvent.KEYCODE_T:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 2, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 2, -1.0F);
                    break;
                case KeyEvent.KEYCODE_Y:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 3, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 3, -1.0F);
                    break;
                case KeyEvent.KEYCODE_U:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementExt(mActivity, serverUp, 4, -1.0F);
                    else
                        result = DistantController.incrementExt(mActivity, serverUp, 4, -1.0F);
                    break;
                // M adjusts the bed, with Shift choosing decrementBed.
                case KeyEvent.KEYCODE_M:
                    if (pEvent.isShiftPressed())
                        result = DistantController.decrementBed(mActivity, serverUp, -1.0F);
                    else
                        result = DistantController.incrementBed(mActivity, serverUp, -1.0F);
                    break;
            }

            // No toast appears for unhandled keys or for calls that report not consumed.
            if (result.consumed) {
                // result.action is inserted into the localized format string, so the toast names
                // whichever command ran.
                String message = mActivity.getString(R.string.keyboard_distant_command_toast_msg, result.action);
                mToast.pop(message, 1);
            }

            // The return value mirrors the Result even when the toast is skipped.
            consumed = result.consumed;
        }

        return consumed;
    }
}
