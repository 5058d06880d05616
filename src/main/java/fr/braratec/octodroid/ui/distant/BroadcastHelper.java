/*
 * Listens, while registered, for one broadcast action named by a string resource. It reads an
 * action name and an optional float value from the extras and routes them to the matching
 * DistantController method. The owner must call register before any command is heard and
 * unregister before the activity goes away; the mIsRegistered flag makes repeated calls of either
 * one harmless. Server and printer state are read from Memory once per broadcast, so every branch
 * sees the same snapshot. Each handler returns a Result, and only a consumed one produces a toast
 * naming the action applied.
 */
package fr.braratec.octodroid.ui.distant;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.ui.dialog.Toast;

/**
 * Broadcast helper that listen to broadcast commands and interpret them using the {@link DistantController}.
 */
public class BroadcastHelper extends BroadcastReceiver {

	// Activity.
	private MainActivity mActivity;

	// Boolean that indicating whether or not the broadcast is registered.
	private boolean mIsRegistered;

	// Toast helper.
	private Toast mToast;

	/**
	 * Constructor.
	 */
	public BroadcastHelper(final MainActivity mainActivity, final Toast toast) {
		// Both references are kept for the receiver's whole lifetime. The activity is used for
		// registration, for string lookup and as the target of every command, and the toast helper
		// only reports consumed results.
		mActivity = mainActivity;
		mToast = toast;
	}

	/**
	 * Dynamically register the broadcast. Only senders holding DUMP are heard: adb's shell, or an
	 * app the user granted it with "adb shell pm grant".
	 */
	public void register() {
		// The flag stops a second register call from adding the same receiver twice.
		if (!mIsRegistered) {
			// With a null scheduler, onReceive is delivered on the activity's main thread, so all
			// dispatch below runs there. The filter matches on the action only, so the extras
			// carry the actual command.
			mActivity.registerReceiver(this, getIntentFilter(), Manifest.permission.DUMP, null);
			mIsRegistered = true;
		}
	}

	/**
	 * Dynamically unregister the broadcast.
	 */
	public void unregister() {
		if (mIsRegistered) {
			// Android throws when asked to unregister a receiver that is not registered, which is
			// why this call sits behind the flag. Clearing the flag afterwards lets a later
			// register succeed.
			mActivity.unregisterReceiver(this);
			mIsRegistered = false;
		}
	}

	/**
	 * Create the filter that will intercept the good command broadcasts.
	 */
	private IntentFilter getIntentFilter() {
		// The filter is built fresh on each register. The same resource string is checked again in
		// onReceive, so the two must stay in step.
		return new IntentFilter(mActivity.getString(R.string.broadcast_command));
	}

	/**
	 * Called when a broadcast is received.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A null intent, an unexpected action, missing extras or an empty action name each end the
		// method here, with no command run and no toast.
		if (intent != null) {
			String action;
			String command;

			// Command and action to apply.
			command = intent.getAction();

			// This re-checks the action the filter already matched, and the isEmpty test also
			// covers a null action before equals is called.
			if (!TextUtils.isEmpty(command) && command.equals(mActivity.getString(R.string.broadcast_command))) {

				Bundle extras = intent.getExtras();

				// Check if the action key exists in the extras.
				if ((extras != null) && extras.containsKey(mActivity.getString(R.string.broadcast_action))) {

					// The action extra picks the handler by string equality against resource
					// values. Matching is case-sensitive, and the first branch that is equal wins.
					action = extras.getString(mActivity.getString(R.string.broadcast_action));

					// The value extra is read with a default of -1, so a broadcast without it
					// reaches every handler with a non-positive value; the handlers treat zero or
					// below as absent and use their own default. Result starts unconsumed with no
					// action, so an action name that matches no branch leaves it that way and
					// nothing is toasted.
					if (!TextUtils.isEmpty(action)) {

						// Retrieve the value.
						final float value = extras.getFloat(mActivity.getString(R.string.broadcast_value), -1);

						// Current result.
						DistantController.Result result = new DistantController.Result();

						// Current connection state.
						final boolean isServerUp = Memory.isServerUp();

						// Current printer state.
						final String currentState = Memory.Connection.Current.getState();

						// Connect.
						if (action.equals(mActivity.getString(R.string.broadcast_action_connect))) {
							// Connect is the only printer-related command that does not require
							// the server to be up; the handler uses isServerUp to choose between
							// connecting the server and connecting the printer.
							result = DistantController.connect(mActivity, isServerUp);
						}
						// Fullscreen.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_fullscreen))) {
							// View and panel commands take only the activity and never look at the
							// server or printer state.
							result = DistantController.fullscreen(mActivity);
						}
						// Open right panel.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_open_right_panel))) {
							result = DistantController.openRightPanel(mActivity);
						}
						// Show streaming.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_streaming))) {
							result = DistantController.showStreaming(mActivity);
						}
						// Show commands.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_commands))) {
							result = DistantController.showCommands(mActivity);
						}
						// Show OctoPrint web app.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_wep_app))) {
							result = DistantController.showOctoPrintWebApp(mActivity);
						}
						// Show Printoid web site.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_web_site))) {
							result = DistantController.showPrintoidWebSite(mActivity);
						}
						// Show printer profiles.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_printer_profiles))) {
							result = DistantController.showPrinterProfiles(mActivity);
						}
						// Show app settings.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_app_settings))) {
							result = DistantController.showAppSettings(mActivity);
						}
						// Show app infos.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_app_infos))) {
							result = DistantController.showAppInfos(mActivity);
						}
						// Show files.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_files))) {
							result = DistantController.showFiles(mActivity);
						}
						// Show time lapses.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_timelapses))) {
							result = DistantController.showTimelapses(mActivity);
						}
						// Axis X left.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_x_left))) {
							// Motion, extrusion, fan and temperature commands pass the isServerUp
							// snapshot and the raw float value through unchanged. Each handler
							// decides its own fallback when the value is zero or below.
							result = DistantController.axisXLeft(mActivity, isServerUp, value);
						}
						// Axis X right.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_x_right))) {
							result = DistantController.axisXRight(mActivity, isServerUp, value);
						}
						// Axis Y top.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_y_top))) {
							result = DistantController.axisYTop(mActivity, isServerUp, value);
						}
						// Axis Y bottom.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_y_bottom))) {
							result = DistantController.axisYBottom(mActivity, isServerUp, value);
						}
						// Axis Z up.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_z_up))) {
							result = DistantController.axisZUp(mActivity, isServerUp, value);
						}
						// Axis Z down.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_z_down))) {
							result = DistantController.axisZDown(mActivity, isServerUp, value);
						}
						// Axis XY home.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_home_xy))) {
							result = DistantController.axisXYHome(mActivity, isServerUp);
						}
						// Axis Z home.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_home_z))) {
							result = DistantController.axisZHome(mActivity, isServerUp);
						}
						// Extrude.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_extrude))) {
							result = DistantController.extrude(mActivity, isServerUp, value);
						}
						// Retract.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_retract))) {
							result = DistantController.retract(mActivity, isServerUp, value);
						}
						// Increment fan.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_fan))) {
							result = DistantController.incrementFan(mActivity, isServerUp, value);
						}
						// Decrement fan.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_fan))) {
							result = DistantController.decrementFan(mActivity, isServerUp, value);
						}
						// Increment ext0.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext0))) {
							// All extruder commands share two handlers and differ only in the
							// fixed index, 0 to 9, passed here. Each index needs its own pair of
							// action strings.
							result = DistantController.incrementExt(mActivity, isServerUp, 0, value);
						}
						// Decrement ext0.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext0))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 0, value);
						}
						// Increment ext1.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext1))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 1, value);
						}
						// Decrement ext1.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext1))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 1, value);
						}
						// Increment ext2.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext2))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 2, value);
						}
						// Decrement ext2.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext2))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 2, value);
						}
						// Increment ext3.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext3))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 3, value);
						}
						// Decrement ext3.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext3))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 3, value);
						}
						// Increment ext4.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext4))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 4, value);
						}
						// Decrement ext4.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext4))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 4, value);
						}
						// Increment ext5.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext5))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 5, value);
						}
						// Decrement ext5.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext5))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 5, value);
						}
						// Increment ext6.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext6))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 6, value);
						}
						// Decrement ext6.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext6))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 6, value);
						}
						// Increment ext7.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext7))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 7, value);
						}
						// Decrement ext7.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext7))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 7, value);
						}
						// Increment ext8.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext8))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 8, value);
						}
						// Decrement ext8.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext8))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 8, value);
						}
						// Increment ext9.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_ext9))) {
							result = DistantController.incrementExt(mActivity, isServerUp, 9, value);
						}
						// Decrement ext9.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_ext9))) {
							result = DistantController.decrementExt(mActivity, isServerUp, 9, value);
						}
						// Increment bed.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_increment_bed))) {
							result = DistantController.incrementBed(mActivity, isServerUp, value);
						}
						// Decrement bed.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_decrement_bed))) {
							result = DistantController.decrementBed(mActivity, isServerUp, value);
						}
						// Select tool.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_select_tool))) {
							// The float is truncated toward zero before the handler clamps it, so
							// 2.9 selects tool 2, and the -1 default becomes -1 and is then
							// clamped to tool 0.
							result = DistantController.selectTool(mActivity, isServerUp, (int) value);
						}
						// Print.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_print))) {
							// Check if the printer is ready to print.
							if (currentState.equals("Operational")) {
								// Check if a file is selected.
								if (!TextUtils.isEmpty(Memory.Job.File.getName())) {
									// Print is forwarded only when the sampled state is exactly
									// Operational and a job file name is set. Otherwise the result
									// stays unconsumed and no toast appears, even though the
									// broadcast itself was well formed.
									result = DistantController.print(mActivity, isServerUp);
								}
							}
						}
						// Pause.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_pause))) {
							// Check if the printer is printing.
							if (currentState.equals("Printing")) {
								// Pause and stop are both gated on the state being exactly
								// Printing, compared case-sensitively against the string held in
								// Memory.
								result = DistantController.pause(mActivity, isServerUp);
							}
						}
						// Stop.
						else if (action.equals(mActivity.getString(R.string.broadcast_action_stop))) {
							// Check if the printer is printing.
							if (currentState.equals("Printing")) {
								// As with pause, a stop sent while the printer is in any other
								// state is dropped without any feedback.
								result = DistantController.stop(mActivity, isServerUp);
							}
						}

						// Toast the result.
						if (result.consumed) {
							// The handlers set result.action in the same branch where they set
							// consumed, so a consumed result always has a name to format into the
							// message resource.
							mToast.pop(mActivity.getString(R.string.keyboard_distant_command_toast_msg, result.action), 1);
						}
					}
				}
			}
		}
	}
}
