package fr.braratec.printoid.wearlibrary.specific;

/**
 * Paths of the messages and data items the phone sends to the watch, and the keys of its lists.
 */
public interface MobileMessagePath
{
    String MOBILE_CONNECT  = "/printoid/mobile_connect";
    String MOBILE_INFO     = "/printoid/mobile_info";
    String MOBILE_FILES    = "/printoid/mobile_files";
    String MOBILE_COMMANDS = "/printoid/mobile_commands";
    String MOBILE_EVENT    = "/printoid/mobile_event";
    String MOBILE_IMAGE    = "/printoid/image";

    String MOBILE_FILES_ARRAY    = "files";
    String MOBILE_COMMANDS_ARRAY = "commands";
}
