/*
 * Holds the C2D_MESSAGE permission name as one string constant.
 */
package fr.braratec.octodroid;

public final class Manifest$permission {
    public static final String C2D_MESSAGE = "fr.exampledev.printoid.phones.premium.permission.C2D_MESSAGE";
}
