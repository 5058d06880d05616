/*
 * Describes one user-defined command: a display name, the command text and its Type. Both
 * constructors fall back to SSH, so a freshly built command never has a null type.
 */
package fr.braratec.printoid.wear.config;

import android.support.annotation.Nullable;

public class Command {
  public String name;
  public String command;
  public Type type;

  /**
   * Constants are sent by ordinal elsewhere, so reordering them changes what receivers see: SSH=0,
   * GCODE=1, SYSTEM=2, CURL=3.
   */
  public enum Type {
    SSH,
    GCODE,
    SYSTEM,
    CURL
  }

  public Command() {
    name = "";
    command = "";
    type = Type.SSH;
  }

  public Command(String name, String command, @Nullable Type type) {
    this.name = name;
    this.command = command;

    if (type == null) {
      this.type = Type.SSH;
    } else {
      this.type = type;
    }
  }
}
