/*
 * Holds one system command entry as plain strings and derives a short command path from its
 * resource URL. getCommand splits the resource on "/api/" and keeps the text after it only when
 * the split yields exactly two pieces. Equality looks only at action and name, so entries that
 * differ in confirmation, resource or source still compare equal.
 */
package fr.braratec.octodroid.api.system;

import android.text.TextUtils;

public class SystemCommand {

    public static final String SOURCE_CORE = "core";
    public static final String SOURCE_USER = "custom";

    /**
     * Every field starts as an empty string, so the getters return null only after a setter has
     * been given null.
     */
    private String action  = "";
    private String confirmation  = "";
    private String name    = "";
    private String resource  = "";
    private String source  = "";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommand() {
        String command = "";
        if (!TextUtils.isEmpty(resource)) {
            String[] requestArray = resource.split("/api/");
            if (requestArray.length == 2) {
                command = requestArray[1];
            }
        }
        return command;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Compares action and name with equals on this object's values, so the other object's getters
     * are read first and the result depends only on these two strings.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SystemCommand)) return false;

        SystemCommand commandObject = (SystemCommand) obj;

        return    commandObject.getAction().equals(getAction())
               && commandObject.getName().equals(getName());
    }

    @Override
    public String toString() {
        return "SystemCommand{" +
                "action='" + action + '\'' +
                ", confirmation='" + confirmation + '\'' +
                ", name='" + name + '\'' +
                ", resource='" + resource + '\'' +
                ", source='" + source + '\'' +
                ", command='" + getCommand() + '\'' +
                '}';
    }
}
