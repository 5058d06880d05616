package fr.braratec.octodroid.ssh;

import android.support.annotation.Nullable;

import fr.braratec.octodroid.ui.dragndrop.DragAndDropItem;

public class Command extends DragAndDropItem {

	public enum Type {
		SSH,
		GCODE,
		SYSTEM
	}

	// --------------------------------------------------------------------------------------------

	public final String  command;
	public final int     color;
	public final boolean showOnHome;
	public final boolean confirmation;
	public final Type    type;
	public final long    date;

	/**
	 * -1 means not set yet. Once derived from the type, it is 0 for GCODE, 1 for SSH and 2 for
	 * SYSTEM.
	 */
	private              int     iconIndex   = -1;

	// --------------------------------------------------------------------------------------------

	/**
	 * Creates an unnamed gcode command.
	 *
	 * @param command
	 */
	public Command(String command) {
		// Position 0 and icon index -1, so the icon resolves to 0 because the type is GCODE.
		this("", command, Type.GCODE, System.currentTimeMillis(), -1, 0, false, false, 0);
	}

	/**
	 *
	 * @param name
	 * @param command
	 * @param type
	 * @param position
	 */
	public Command(String name, String command, @Nullable Type type, int position) {
		this(name, command, type, System.currentTimeMillis(), -1, 0, false, false, position);
	}

	/**
	 *
	 * @param name
	 * @param command
	 * @param type
	 * @param iconIndex
	 * @param color
	 * @param showOnHome
	 * @param confirmation
	 * @param position
	 */
	public Command(String name, String command, @Nullable Type type, int iconIndex, int color, boolean showOnHome, boolean confirmation, int position) {
		this(name, command, type, System.currentTimeMillis(), iconIndex, color, showOnHome, confirmation, position);
	}

	/**
	 * A null type defaults to SSH; an icon index of -1 is derived from the type.
	 */
	private Command(String name, String command, @Nullable Type type, long date, int iconIndex, int color, boolean showOnHome, boolean confirmation, int position) {

		super(name, position);

		this.command      = command;
		this.color        = color;
		this.showOnHome   = showOnHome;
		this.confirmation = confirmation;

		if (type==null) {
			// A null type is stored as SSH, so this.type is never null after construction.
			this.type = Type.SSH;
		}
		else {
			this.type = type;
		}

		this.date = date;

		// The switch tests the type argument, not this.type. With a null type and -1, the index
		// stays -1 until getIconIndexValue derives 1 from the stored SSH type.
		if (iconIndex==-1) {

			if (type==Type.SSH) {
				this.iconIndex = 1;
			}
			else if (type==Type.GCODE) {
				this.iconIndex = 0;
			}
			else if (type==Type.SYSTEM) {
				this.iconIndex = 2;
			}
		}
		else {
			this.iconIndex = iconIndex;
		}
	}

	/**
	 * Returns the icon index, deriving it from the type when it is not set yet.
	 */
	public int getIconIndexValue() {

		// Lazy derivation covers any instance whose index is still -1, using the stored type.
		if (iconIndex==-1) {

			if (type==Type.SSH) {
				iconIndex = 1;
			}
			else if (type==Type.GCODE) {
				iconIndex = 0;
			}
			else if (type==Type.SYSTEM) {
				iconIndex = 2;
			}
		}

		return iconIndex;
	}

	/**
	 *
	 * @param iconIndexVale
	 */
	void setIconIndexValue(int iconIndexVale) {
		this.iconIndex = iconIndexVale;
	}

	@Override
	public String toString() {
		return "Command{" +
				"name='" + name + '\'' +
				", command='" + command + '\'' +
				", type=" + type +
				", color=" + color +
				", iconIndex=" + iconIndex +
				", date=" + date +
				", showOnHome=" + showOnHome +
				", confirmation=" + confirmation +
				'}';
	}
}
