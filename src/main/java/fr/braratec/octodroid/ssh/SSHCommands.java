/*
 * Keeps the saved commands and the gcode history as static lists, read from and written to a
 * preferences store as Gson JSON under two keys. load replaces both lists from storage and, when a
 * commands list was stored, runs checkVersion's one-time migrations. The setters replace a list
 * and set hasChanged, and save writes both lists only while that flag is set, then requests a
 * backup. The getters return copies, so edits must go back through a setter and save to be kept.
 * The home helpers reload from storage before picking commands flagged showOnHome.
 */
package fr.braratec.octodroid.ssh;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.tool.data.DataBackupAgent;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SSHCommands {

	/**
	 * Cap applied by getHomeCommandsList and getHomeCommandsListCount.
	 */
	public static final int MAX_COMMANDS_ON_HOME = 4;
	public static final int MAX_HISTORY          = 30;

	private static ArrayList<Command> mCommands = new ArrayList<>();
	private static ArrayList<Command> mHistory  = new ArrayList<>();

	/**
	 * Set by the setters and the migrations, cleared by load and save; save writes nothing while
	 * it is false.
	 */
	private static boolean hasChanged  = false;

	private SSHCommands() {
	}

	public static void load(Context context) {

		final SharedPreferences prefs = PreferencesManager.getCommands(context);

		final String listJson    = prefs.getString("ssh-commands-list", null);
		final String historyJson = prefs.getString("gcode-history-list" , null);

		// A missing or empty history value gives an empty list; a value Gson cannot parse falls
		// back to an empty list too.
		if (TextUtils.isEmpty(historyJson)) {
			mHistory = new ArrayList<>();
			hasChanged = false;
		}
		else {

			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Command>>(){}.getType();
				mHistory = gson.fromJson(historyJson, type);
			}
			catch (Exception e) {
				mHistory = new ArrayList<>();
			}
		}

		if (TextUtils.isEmpty(listJson)) {
			mCommands = new ArrayList<>();
			hasChanged = false;
		}
		else {

			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Command>>(){}.getType();
				mCommands = gson.fromJson(listJson, type);

				// An exception thrown by a migration is caught below and also empties the
				// in-memory commands list.
				checkVersion(context, prefs);
			}
			catch (Exception e) {
				mCommands = new ArrayList<>();
			}

			// Cleared after parsing, so a load followed by save writes nothing unless something
			// changed in between.
			hasChanged = false;
		}
	}

	/**
	 * Migrates the stored commands from older formats, once per migration flag.
	 */
	private static void checkVersion(Context context, SharedPreferences prefs) {

		// Each flag is stored after its step, so each migration runs once per preferences store;
		// for a non-null type, SSH gets icon index 1 and every other type 0.
		final boolean compat518 = prefs.getBoolean("compat-5.18", false);
		if (!compat518) {
			for (Command ssh : mCommands) {

				if (ssh!=null) {
					if (ssh.type==null || ssh.getIconIndexValue()==-1) {

						if (ssh.getIconIndexValue()!=-1) {
							ssh.setIconIndexValue(1);
						}
					}
					else {

						if (ssh.type==Command.Type.SSH) {
							ssh.setIconIndexValue(1);
						}
						else {
							ssh.setIconIndexValue(0);
						}
					}
				}
			}
			prefs.edit().putBoolean("compat-5.18", true).apply();
			// Forcing hasChanged makes the save call that follows write the migrated list right
			// away.
			hasChanged = true;
			save(context);
		}

		final boolean compat519 = prefs.getBoolean("compat-5.19", false);
		if (!compat519) {
			// Only a null at the head is removed; nulls elsewhere in the list stay.
			if (mCommands.size()>0 && mCommands.get(0)==null) {
				mCommands.remove(0);
			}
			prefs.edit().putBoolean("compat-5.19", true).apply();
			hasChanged = true;
			save(context);
		}

		final boolean compat617 = prefs.getBoolean("compat-6.17", false);
		if (!compat617) {

			// Positions are renumbered from list order: the first command gets 0 and the third
			// gets 2.
			for (int i=0; i<mCommands.size(); i++) {
				mCommands.get(i).setPosition(i);
			}

			prefs.edit().putBoolean("compat-6.17", true).apply();
			hasChanged = true;
			save(context);
		}
	}

	public static void save(Context context) {

		// Both lists are written in one commit, so a change to either list rewrites the other as
		// well.
		if (hasChanged) {

			final SharedPreferences prefs  = PreferencesManager.getCommands(context);
			final SharedPreferences.Editor edit = prefs.edit();

			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<Command>>(){}.getType();
			String listJson = gson.toJson(mCommands, type);
			edit.putString("ssh-commands-list", listJson);

			type = new TypeToken<ArrayList<Command>>(){}.getType();
			String historyJson = gson.toJson(mHistory, type);
			edit.putString("gcode-history-list", historyJson);

			// commit writes synchronously, unlike the apply calls used for the migration flags.
			edit.commit();

			DataBackupAgent.requestBackup(context);

			hasChanged = false;
		}
	}

	@NonNull
	public static ArrayList<Command> getCommandsList() {

		ArrayList<Command> c;
		if (mCommands!=null) {
			c = new ArrayList<>(mCommands);
		}
		else {
			// With no list, a one-element list holding null is returned rather than an empty one.
			c = new ArrayList<>(1);
			c.add(0, null);
		}
		return c;
	}

	@NonNull
	public static ArrayList<Command> getHomeCommandsList(@NonNull Context context) {

		// load replaces the in-memory lists from storage, so a setCommandsList change that was not
		// saved is dropped here.
		load(context);

		final ArrayList<Command> home;
		if (context.getResources().getBoolean(R.bool.flavor_allow_feature_command) && mCommands!=null) {

			home = new ArrayList<>();
			for (Command c : mCommands) {
				if (c!=null && c.showOnHome) {
					home.add(c);
					// Returns as soon as the cap is reached, in list order: of six flagged
					// commands, the first four are returned.
					if (home.size() == MAX_COMMANDS_ON_HOME) {
						return home;
					}
				}
			}
		}
		else {
			home = new ArrayList<>(0);
		}
		return home;
	}

	@IntRange(from=0L, to=4L)
	public static int getHomeCommandsListCount(@NonNull Context context) {

		load(context);

		int cpt;
		if (context.getResources().getBoolean(R.bool.flavor_allow_feature_command) && mCommands!=null) {

			cpt = 0;
			for (Command c : mCommands) {
				if (c!=null && c.showOnHome) {
					cpt++;
				}
			}
		}
		else {
			cpt = 0;
		}

		// The home list holds at most MAX_COMMANDS_ON_HOME commands.
		return Math.min(cpt, MAX_COMMANDS_ON_HOME);
	}

	public static void setCommandsList(@NonNull ArrayList<Command> list) {

		// A copy is kept, so later edits to the caller's list do not reach the stored one until it
		// is set again.
		mCommands = new ArrayList<>(list);
		hasChanged = true;
	}

	public static ArrayList<Command> getHistoryList() {

		return mHistory != null ? new ArrayList<>(mHistory) : new ArrayList<Command>(0);
	}

	public static void setHistoryList(@NonNull ArrayList<Command> list) {

		mHistory = new ArrayList<>(list);
		hasChanged = true;
	}

	public static int getHistorySize() {
		return mHistory != null ? mHistory.size() : 0;
	}
}
