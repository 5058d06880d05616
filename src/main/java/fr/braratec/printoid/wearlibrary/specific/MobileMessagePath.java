package fr.braratec.printoid.wearlibrary.specific;

/**
 * Paths of the messages and data items the phone sends to the watch. The watch matches them as
 * written out in its switch, so no constant is read here.
 */
public interface MobileMessagePath
{
}
