/*
 * Static helpers, one per message kind, each put their values into a new DataMap under fixed keys
 * and hand it, with its path, to the shared null check. The key names are the contract with the
 * phone, so a renamed key would no longer match what the phone reads.
 */
package fr.braratec.printoid.wearlibrary.specific;

import android.support.annotation.Nullable;

import com.google.android.gms.wearable.DataMap;

import fr.braratec.printoid.wearlibrary.api.Messenger;

/**
 * Builds each watch-to-phone message. A null messenger (no client connected yet) sends nothing.
 */
public final class WearMessageSender implements WearMessagePath
{
    /**
     * Not instantiable: only the static methods are used.
     */
    private WearMessageSender()
    {
    }

    public static void sendConnectMessage(@Nullable Messenger messenger, boolean connected)
    {
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("connected", connected);
        send(messenger, WEAR_CONNECT, dataMap);
    }

    /**
     * The phone echoes "request_printer_connect" in its "printer_connected" reply.
     */
    public static void sendConnectPrinterMessage(@Nullable Messenger messenger, boolean connect)
    {
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("request_printer_connect", connect);
        send(messenger, WEAR_PRINTER_CONNECT, dataMap);
    }

    public static void sendJogCommandMessage(@Nullable Messenger messenger, String command)
    {
        // Jog and print messages both carry a single "command" string and differ only by path.
        DataMap dataMap = new DataMap();
        dataMap.putString("command", command);
        send(messenger, WEAR_JOG, dataMap);
    }

    public static void sendPrintMessage(@Nullable Messenger messenger, String command)
    {
        DataMap dataMap = new DataMap();
        dataMap.putString("command", command);
        send(messenger, WEAR_PRINT, dataMap);
    }

    public static void sendTemperatureMessage(@Nullable Messenger messenger, String target, int value)
    {
        // The target name and the value both go through as given, with no range check here.
        DataMap dataMap = new DataMap();
        dataMap.putString("target", target);
        dataMap.putInt("value", value);
        send(messenger, WEAR_TEMPERATURE, dataMap);
    }

    public static void sendFileMessage(@Nullable Messenger messenger, String action, String name, String origin, String path)
    {
        DataMap dataMap = new DataMap();
        dataMap.putString("action", action);
        dataMap.putString("name", name);
        dataMap.putString("origin", origin);
        dataMap.putString("path", path);
        send(messenger, WEAR_FILE, dataMap);
    }

    public static void sendCustomCommandMessage(@Nullable Messenger messenger, String command, int typeOrdinal)
    {
        DataMap dataMap = new DataMap();
        // The type goes out as the plain int the caller passes, so both sides must use the same
        // numbering.
        dataMap.putString("command", command);
        dataMap.putInt("type", typeOrdinal);
        send(messenger, WEAR_COMMAND, dataMap);
    }

    public static void sendRequestStreamingFrameCommand(@Nullable Messenger messenger)
    {
        // The request has no fields; the path alone asks for a frame.
        send(messenger, WEAR_STREAMING, new DataMap());
    }

    private static void send(@Nullable Messenger messenger, String path, DataMap dataMap)
    {
        // Without a messenger the message is dropped with no log, unlike the messenger's own drop
        // for a missing node.
        if (messenger != null)
        {
            messenger.sendMessage(path, dataMap);
        }
    }
}
