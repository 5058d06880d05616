/*
 * A command the user can run, holding its kind, its text, an optional argument and display
 * settings such as color, icon, position and home or favorite flags. Every public constructor
 * funnels into the one private constructor, stamping date with the current time and starting
 * callCount at zero. One public constructor builds a GCODE command from a bare string and another
 * builds a SYSTEM command from a SystemCommand. CommandTool reads type, confirmation, waitResult,
 * curlType and command to decide whether and how to send.
 */
package fr.braratec.octodroid.command;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.api.system.SystemCommand;

public class Command {

    public final Command$Type    type;
    /**
     * Only read on the CURL path, where it selects how a successful result is shown; other kinds
     * pass null.
     */
    public final Api$CommandType curlType;
    public final String  name;
    public final String  command;
    public       String  argument;
    public       int     position;
    public final long    date;
    public       int     callCount;
    public final int     color;
                 /**
                  * Package-private and not final, so setIconIndexValue can change it. A negative
                  * value means no icon chosen, and getIconIndexValue reports it as 0.
                  */
                 int     iconIndex;
    public final boolean showOnHome;
    public final boolean favorite;
    public final boolean waitResult;
    public final boolean confirmation;

    private Command(@Nullable String name, @NonNull String command, @Nullable String argument, @Nullable Command$Type type,
            @Nullable Api$CommandType curlType, long date, int iconIndex, int color, boolean showOnHome,
                    boolean favorite, boolean confirmation, boolean waitResult, int position, int callCount) {

        // This -1 is overwritten by the last assignment of the constructor, so the icon index
        // passed in is what remains.
        this.iconIndex = -1;
        this.name = name;
        this.command = command;
        this.argument = argument;
        this.color = color;
        this.showOnHome = showOnHome;
        this.confirmation = confirmation;
        this.waitResult = waitResult;
        this.favorite = favorite;
        this.position = position;
        this.callCount = callCount;

        // A null type falls back to SSH, so type is never null once constructed.
        if (type == null) this.type = Command$Type.SSH;
        else              this.type = type;

        this.curlType = curlType;
        this.date = date;
        this.iconIndex = iconIndex;
    }

    /**
     * Builds a GCODE command whose text is the given string, with an empty name and argument, icon
     * -1, and no confirmation or result wait.
     */
    public Command(@NonNull String commandName) {
        this("", commandName, "", Command$Type.GCODE, null, System.currentTimeMillis(), -1, 0, false, false, false, false, 0, 0);
    }

    /**
     * Builds a SYSTEM command whose text is the resource path after "/api/", which may be "" as
     * SystemCommand.getCommand shows. Confirmation is true whenever the system command's
     * confirmation text is non-empty, so CommandTool asks the user before sending.
     */
    public Command(@NonNull SystemCommand systemCommand) {
        this(
            systemCommand.getName(),
            systemCommand.getCommand(),
            "",
            Command$Type.SYSTEM,
            null,
            System.currentTimeMillis(),
            -1,
            0,
            false,
            false,
            !TextUtils.isEmpty(systemCommand.getConfirmation()),
            false,
            0,
            0);
    }

    /**
     * Uses icon index 0 here, unlike the -1 of the two constructors above, and leaves every
     * display flag false and the position at 0.
     */
    public Command(@Nullable String name,
                   @NonNull String command,
                   @Nullable String argument,
                   @Nullable Command$Type type,
                   @Nullable Api$CommandType curlType) {
        this(name, command, argument, type, curlType, System.currentTimeMillis(), 0, 0, false, false, false, false, 0, 0);
    }

    public Command(@Nullable String name,
                   @NonNull String command,
                   @Nullable String argument,
                   @Nullable Command$Type type,
                   @Nullable Api$CommandType curlType,
                   int iconIndex,
                   int color,
                   boolean showOnHome,
                   boolean favorite,
                   boolean confirmation,
                   boolean waitResult,
                   int position) {
        this(name, command, argument, type, curlType, System.currentTimeMillis(), iconIndex, color, showOnHome, favorite, confirmation, waitResult, position, 0);
    }

    /**
     * Maps the "no icon" marker to a usable index: -1 gives 0, and 3 gives 3.
     */
    public int getIconIndexValue() {
        if (iconIndex >= 0) return iconIndex;
        else
            return 0;
    }

    void setIconIndexValue(int iconIndexValue) {
        iconIndex = iconIndexValue;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "Command{" +
                "type=" + type +
                ", curlType=" + curlType +
                ", name='" + name + '\'' +
                ", command='" + command + '\'' +
                ", argument='" + argument + '\'' +
                ", position=" + position +
                ", date=" + date +
                ", callCount=" + callCount +
                ", color=" + color +
                ", iconIndex=" + iconIndex +
                ", showOnHome=" + showOnHome +
                ", favorite=" + favorite +
                ", waitResult=" + waitResult +
                ", confirmation=" + confirmation +
                '}';
    }
}
