/*
 * Names each watch-to-phone message path in one place; implementing this interface, as the sender
 * does, brings the names into scope unqualified.
 */
package fr.braratec.printoid.wearlibrary.specific;

/**
 * Paths of the messages the watch sends to the phone.
 */
public interface WearMessagePath
{
    /**
     * Each string must match the path the phone listens on exactly.
     */
    String WEAR_CONNECT          = "/printoid/wear_connect";
    String WEAR_PRINTER_CONNECT  = "/printoid/wear_printer_connect";
    String WEAR_JOG              = "/printoid/wear_jog";
    String WEAR_PRINT            = "/printoid/wear_print";
    String WEAR_TEMPERATURE      = "/printoid/wear_temperature";
    String WEAR_FILE             = "/printoid/wear_file";
    String WEAR_COMMAND          = "/printoid/wear_command";
    String WEAR_STREAMING        = "/printoid/wear_streaming";
}
