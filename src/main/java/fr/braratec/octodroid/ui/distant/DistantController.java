/*
 * Carries out each remote command for the broadcast receiver and reports back through a small
 * Result holder. Screen and panel commands call straight into the activity's actions object and
 * always report consumed. Printer commands depend on the server-up flag passed by the caller.
 * Movement, extrusion and print-control commands build their request and hand it to
 * CommandExecutor, while fan, temperature and tool commands go through methods on the activity. A
 * Result is marked consumed as soon as the work is dispatched, so it means the command was
 * accepted here, not that the printer carried it out.
 */
package fr.braratec.octodroid.ui.distant;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.octodroid.config.AppConfig;

/**
 * OctoPrint commands intent helper.
 */
final class DistantController {

	/**
	 * This is the step for fan, extruder and bed commands when the caller's value is zero or
	 * below. It is cast to int before use, so it acts as a step of 5.
	 */
	private static final float DEFAULT_VALUE = 5.0f;

	/**
	 * There are no instances: every method is static and keeps no state between calls.
	 */
	private DistantController() {

	}

	/**
	 * Class storing the results.
	 */
	static class Result {
		// True if the action is consumed, False if not.
		boolean consumed;
		// Action applied.
		String action;
	}

	// ==================================================
	// Actions.
	// ==================================================

	/**
	 * Connect to the server if it is down, otherwise connect the printer.
	 */
	static Result connect(final MainActivity activity, final boolean isServerUp) {

		// A fresh Result per call starts with consumed false and action null. Every method below
		// fills in both or neither.
		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_connect);

		// The same command moves one step per call. It connects the server first, then connects
		// the printer on a later call once the caller reports the server as up.
		if (!isServerUp) {
			activity.getActions().onConnectOctoPrintServerClicked();
		}
		else {
			activity.getActions().onConnectPrinterClicked();
		}

		// The result is consumed in both branches, so connect always produces a toast.
		res.consumed = true;

		return res;
	}

	/**
	 * Switch the fullscreen mode.
	 */
	static Result fullscreen(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_fullscreen);

		// The fullscreen on/off state lives in the actions object; this method only triggers the
		// switch.
		activity.getActions().onFullScreenModeClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display the webcam streaming view.
	 */
	static Result showStreaming(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_streaming);

		// Like the other view commands in this class, this one ignores isServerUp and is consumed
		// even when the server is down.
		activity.getActions().onSwitchStreamingClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display the commands view.
	 */
	static Result showCommands(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_commands);

		activity.getActions().onSwitchCommandsClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display the OctoPrint web app.
	 */
	static Result showOctoPrintWebApp(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_wep_app);

		activity.getActions().onOctoprintWebInterfaceClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display the Printoid web site.
	 */
	static Result showPrintoidWebSite(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_wep_site);

		// The true argument is passed through unchanged; its meaning is defined by the actions
		// object.
		activity.getActions().onPrintoidWebSiteClicked(true);

		res.consumed = true;

		return res;
	}

	/**
	 * Display printer profiles.
	 */
	static Result showPrinterProfiles(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_printer_profiles);

		activity.getActions().onPrinterProfilesClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display app settings.
	 */
	static Result showAppSettings(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_app_settings);

		activity.getActions().onAppSettingsClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display app infos.
	 */
	static Result showAppInfos(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_app_infos);

		activity.getActions().onAppInfosClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display files.
	 */
	static Result showFiles(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_files);

		activity.getActions().onSwitchFilesClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Display time lapses.
	 */
	static Result showTimelapses(final MainActivity activity) {

		final Result res = new Result();

		res.action = activity.getString(R.string.keyboard_action_timelapses);

		activity.getActions().onTimelapseClicked();

		res.consumed = true;

		return res;
	}

	/**
	 * Open the right panel or close it if its shown.
	 */
	static Result openRightPanel(final MainActivity activity) {

		final Result res = new Result();

		// The panel state is read directly from the actions object's field. The toast text is
		// chosen to match the branch taken, so the user sees either the close or the open message.
		if (activity.getActions().mRightPanelShowing) {
			// Close the right panel.
			activity.getActions().stopRightPanel();
			res.action = activity.getString(R.string.keyboard_action_right_panel_close);
		}
		else {
			// Open the right panel.
			activity.getActions().startRightPanel();
			res.action = activity.getString(R.string.keyboard_action_right_panel);
		}

		res.consumed = true;

		return res;
	}

	/**
	 * Move the axis X to the left.
	 */
	static Result axisXLeft(final MainActivity activity, final boolean isServerUp, final float value) {

		// The value comes from the broadcast. Anything at or below zero, including the -1 used
		// when the extra is missing, falls back to the configured move distance, so a value of 10
		// moves by 10 and -1 moves by AppConfig.getMoveDistance().
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_x);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertX()) {
						// The sign is added as text. With inversion off, left sends a negative
						// distance, so a value of 10 becomes the string -10.0; with inversion on,
						// the same request sends 10.0. The inversion setting is read when the task
						// runs, not when the command arrives.
						ApiSend.goX(activity, "-" + String.valueOf(distance));
					}
					else {
						ApiSend.goX(activity, String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		// When the server is down nothing is queued, and the untouched Result makes the caller
		// skip the toast.
		return res;
	}

	/**
	 * Move the axis X to the right.
	 */
	static Result axisXRight(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_x);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertX()) {
						// This mirrors axisXLeft: right is positive unless X inversion is on.
						ApiSend.goX(activity, String.valueOf(distance));
					}
					else {
						ApiSend.goX(activity, "-" + String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis Y to the top.
	 */
	static Result axisYTop(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_y);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertY()) {
						// Top is the negative Y direction when inversion is off, the opposite of Z
						// up below, which is positive.
						ApiSend.goY(activity, "-" + String.valueOf(distance));
					}
					else {
						ApiSend.goY(activity, String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis Y to the bottom.
	 */
	static Result axisYBottom(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp ) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_y);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertY()) {
						// Bottom sends the positive Y distance unless Y inversion is enabled.
						ApiSend.goY(activity, String.valueOf(distance));
					}
					else {
						ApiSend.goY(activity, "-" + String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis Z to the top.
	 */
	static Result axisZUp(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_z);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertZ()) {
						// Z up sends a positive distance by default; enabling Z inversion flips it
						// to negative.
						ApiSend.goZ(activity, String.valueOf(distance));
					}
					else {
						ApiSend.goZ(activity, "-" + String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis Z to the bottom.
	 */
	static Result axisZDown(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getMoveDistance();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_z);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					if(!AppConfig.isEnableInvertZ()) {
						// Z down is negative by default, mirroring axisZUp.
						ApiSend.goZ(activity, "-" + String.valueOf(distance));
					}
					else {
						ApiSend.goZ(activity, String.valueOf(distance));
					}
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis XY to home.
	 */
	static Result axisXYHome(final MainActivity activity, final boolean isServerUp) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Homing takes no distance, so only the server check gates it. The request still goes
			// through CommandExecutor like the moves do.
			res.action = activity.getString(R.string.keyboard_action_home_xy);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.goHomeXY(activity);
				}
			});
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Move the axis Z to home.
	 */
	static Result axisZHome(final MainActivity activity, final boolean isServerUp) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			res.action = activity.getString(R.string.keyboard_action_home_z);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.goHomeZ(activity);
				}
			});
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Extrude.
	 */
	static Result extrude(final MainActivity activity, final boolean isServerUp, final float value) {

		// Extrusion falls back to the configured extrusion length, not the move distance, when the
		// value is zero or below.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getExtrusionLength();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_extrude);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.extrude(activity, String.valueOf(distance));
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Retract.
	 */
	static Result retract(final MainActivity activity, final boolean isServerUp, final float value) {

		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the distance to apply.
			final float distance = (value > 0.0f) ? value :
					AppConfig.getExtrusionLength();
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_retract);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				// Retract reuses the extrude request with a leading minus, so a value of 3 is sent
				// as -3.0.
				@Override
				public void run() {
					// Send the command.
					ApiSend.extrude(activity, "-" + String.valueOf(distance));
				}
			});
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Increment the fan value.
	 */
	static Result incrementFan(final MainActivity activity, final boolean isServerUp, final float value) {

		// The step is truncated toward zero when passed on. A value of 2.5 changes the fan by 2,
		// and a value of 0.5 changes it by 0 while still reporting consumed.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_increment_fan);
			// Increment the fan. Easy.
			activity.incrementFan((int) step);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Decrement the fan value.
	 */
	static Result decrementFan(final MainActivity activity, final boolean isServerUp, final float value) {

		// Decrement reuses incrementFan with the negated step. Casting -2.5 gives -2, so
		// truncation matches the increment case.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_decrement_fan);
			// Decrement the fan. Easy.
			activity.incrementFan((int) -step);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Increment the temperature of the given extruder.
	 */
	static Result incrementExt(final MainActivity activity, final boolean isServerUp,
			final int extruderIndex, final float value) {

		final Result res = new Result();

		// extruderIndex is only formatted into the toast and passed to the activity. No range
		// check happens here; the receiver supplies the fixed indexes 0 to 9.
		if(isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_increment_ext, extruderIndex);
			// Increment the extruder. Easy.
			activity.incrementExtTemperature(extruderIndex, (int) step);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Decrement the temperature of the given extruder.
	 */
	static Result decrementExt(final MainActivity activity, final boolean isServerUp,
			final int extruderIndex, final float value) {

		final Result res = new Result();

		// This uses the same negation as decrementFan, sent through incrementExtTemperature.
		if(isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_decrement_ext, extruderIndex);
			// Decrement the extruder. Easy.
			activity.incrementExtTemperature(extruderIndex, (int) (-step));
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Increment the bed temperature.
	 */
	static Result incrementBed(final MainActivity activity, final boolean isServerUp, final float value) {

		// A missing or non-positive value raises the bed by the int step of 5.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_increment_bed);
			// Increment the temperature of the bed. Easy.
			activity.incrementBedTemperature((int) step);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Decrement the bed temperature.
	 */
	static Result decrementBed(final MainActivity activity, final boolean isServerUp, final float value) {

		// Bed decrement negates the step before calling incrementBedTemperature, so the default
		// step passes -5.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Compute the step to apply.
			final float step = (value > 0.0f) ? value : DEFAULT_VALUE;
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_decrement_bed);
			// Decrement the temperature of the bed. Easy.
			activity.incrementBedTemperature((int) -step);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Select a tool.
	 */
	static Result selectTool(final MainActivity activity, final boolean isServerUp, final int value) {

		// The clamp maps 12 to 9, 4 to 4 and -3 to 0. The toast shows the clamped index, not the
		// one requested.
		final Result res = new Result();

		// Only if the server is up.
		if (isServerUp) {
			// Clamp the tool index to 0..9 (no value comes as -1).
			final int tool = (value < 0) ? 0 : ((value <= 9) ? value : 9);
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_select_tool, tool);
			// Select the tool. Easy.
			activity.selectTool(tool);
			// Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Start printing.
	 */
	static Result print(final MainActivity activity, final boolean isServerUp) {

		// The printer-state and selected-file checks happen in the receiver; this method only
		// checks isServerUp.
		final Result res = new Result();

		// Only if the server is up.
		if(isServerUp) {
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_print);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.startPrint(activity);
				}
			});
			//Result.
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Pause printing.
	 */
	static Result pause(final MainActivity activity, final boolean isServerUp) {

		final Result res = new Result();

		// Pause follows the same pattern as print: the toast text is set and the request queued
		// only when the server is up.
		if(isServerUp) {
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_pause);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.pausePrint(activity);
				}
			});
			res.consumed = true;
		}

		return res;
	}

	/**
	 * Stop printing.
	 */
	static Result stop(final MainActivity activity, final boolean isServerUp) {

		final Result res = new Result();

		if(isServerUp) {
			// Toast.
			res.action = activity.getString(R.string.keyboard_action_stop);
			// Execute the task.
			CommandExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Send the command.
					ApiSend.stopPrint(activity);
				}
			});
			// Result.
			res.consumed = true;
		}

		// Like every method here, this returns right after queuing, so a consumed result does not
		// wait for the stop request to finish.
		return res;
	}
}
