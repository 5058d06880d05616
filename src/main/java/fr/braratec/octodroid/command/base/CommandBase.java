/*
 * Opens a prepackaged SQLite database of G-code reference entries through SQLiteAssetHelper and
 * turns rows of its gcode table into GcodeCommand objects. getAllCommands and
 * getCommandsStartingWith both hand their cursor to readCommands, which builds the objects, closes
 * the cursor and returns them sorted with the ALPHABETICAL method. getCommand reads the first
 * matching row itself and never returns null.
 */
package fr.braratec.octodroid.command.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.SortTool;

import java.util.ArrayList;
import java.util.List;

public class CommandBase extends SQLiteAssetHelper {

    public CommandBase(@NonNull final Context context) {
        // Opens the asset database "gcode_base.db" at schema version 1 with the default cursor
        // factory.
        super(context, "gcode_base.db", null, 1);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    @NonNull
    public List<GcodeCommand> getAllCommands() {
        final SQLiteDatabase db = getReadableDatabase();
        return readCommands(db.rawQuery("SELECT * FROM gcode", null));
    }

    @NonNull
    public List<GcodeCommand> getCommandsStartingWith(@NonNull final String prefix) {
        final SQLiteDatabase db = getReadableDatabase();
        final String query = "SELECT * FROM gcode WHERE command LIKE ?";
        // The prefix is bound as a parameter with "%" appended, so "M10" matches "M10", "M104" and
        // so on.
        return readCommands(db.rawQuery(query, new String[]{prefix + "%"}));
    }

    @NonNull
    public GcodeCommand getCommand(@NonNull final String command) {
        GcodeCommand gcodeCommand = null;
        final String query = "SELECT * FROM gcode WHERE command = ?";
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor c = db.rawQuery(query, new String[]{command});

        // Only the first matching row is read, and any further rows are ignored.
        if (c.moveToFirst()) {
            try {

                final String cmd = c.getString(c.getColumnIndexOrThrow("command"));
                final String title = c.getString(c.getColumnIndexOrThrow("title"));
                final String resume = c.getString(c.getColumnIndexOrThrow("resume"));

                gcodeCommand = new GcodeCommand(cmd, title, resume);

            } catch (final SQLiteException ignored) {
            }
        }

        c.close();

        // No matching row, or a missing column, leaves the variable null, so callers get a
        // placeholder entry titled "Unknown" rather than null.
        if (gcodeCommand == null) {
            return new GcodeCommand(command, "Unknown", "Unknown GCODE command");
        }

        return gcodeCommand;
    }

    @NonNull
    private static List<GcodeCommand> readCommands(@NonNull final Cursor c) {
        // The list is sized to the row count, although rows with a missing column are skipped and
        // may leave it shorter.
        final List<GcodeCommand> commands = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {
                // A row whose column lookup throws is dropped, and the loop goes on to the next
                // row.
                try {
                    final String command = c.getString(c.getColumnIndexOrThrow("command"));
                    final String title = c.getString(c.getColumnIndexOrThrow("title"));
                    final String resume = c.getString(c.getColumnIndexOrThrow("resume"));
                    commands.add(new GcodeCommand(command, title, resume));
                } catch (final SQLiteException ignored) {
                }
            } while (c.moveToNext());
        }

        c.close();
        return SortTool.sortGcodeCommand(AppConfig.SortMethod.ALPHABETICAL, commands);
    }
}
