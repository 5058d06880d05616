/*
 * Both sides run this same class. requestBackup sends an explicit broadcast to the receiver of the
 * same class name in the other package. onReceive there checks that it is the addressed edition,
 * runs DataBackupStorage.backup, maps the result to a status code and broadcasts the answer back
 * to the requester only. A failure never stops the answer; it only changes the status.
 */
package fr.braratec.octodroid.tool.data;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.tool.Log;

/**
 * Hands the data over between two installed editions of the app. The requester asks the other
 * edition for a backup; the other edition writes its backup to the storage (DataBackupStorage) and
 * answers with a broadcast RESPONSE_BACKUP: extras "extra.caller" (the answering package),
 * "extra.receiver" (the requester) and "extra.status" (0 done, -1 error, -2 no storage
 * permission, -3 unknown).
 */
public class DataBackupReceiver extends BroadcastReceiver
{
    private static final String TAG = "DataBackupReceiver";

    public static final String ACTION_REQUEST_BACKUP  = "fr.sampledev.printoid.REQUEST_BACKUP";
    public static final String ACTION_RESPONSE_BACKUP = "fr.sampledev.printoid.RESPONSE_BACKUP";

    public static final String EXTRA_CALLER   = "extra.caller";
    public static final String EXTRA_RECEIVER = "extra.receiver";
    public static final String EXTRA_STATUS   = "extra.status";

    /**
     * Asks the edition otherPackage to back its data up for ownPackage.
     */
    public static void requestBackup(@NonNull Context context, @NonNull String ownPackage, @NonNull String otherPackage)
    {
        final Intent intent = new Intent(ACTION_REQUEST_BACKUP);
        // Targeting the component by class name means the other edition must ship this receiver
        // under the same name, or the broadcast reaches nothing.
        intent.setComponent(new ComponentName(otherPackage, DataBackupReceiver.class.getName()));
        intent.putExtra(EXTRA_CALLER, ownPackage);
        intent.putExtra(EXTRA_RECEIVER, otherPackage);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || !ACTION_REQUEST_BACKUP.equals(intent.getAction()))
            return;
        final String requester = intent.getStringExtra(EXTRA_CALLER);
        // Both extras must be present and the receiver extra must equal this package, so a
        // broadcast meant for another edition is ignored without any answer.
        if (requester == null || !context.getPackageName().equals(intent.getStringExtra(EXTRA_RECEIVER)))
            return;

        int status;
        try
        {
            // A partial backup counts as done; if backup returned null, the switch would throw,
            // and the catch would turn that into status -3.
            switch (DataBackupStorage.backup(context))
            {
                case OK:
                case PARTIAL:
                    status = 0;
                    break;
                case NOK_WRITE_PERMISSION:
                case NOK_READ_PERMISSION:
                    status = -2;
                    break;
                case NOK:
                case NOK_FNFE:
                case NOK_IOE:
                    status = -1;
                    break;
                default:
                    status = -3;
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "backup for " + requester, e);
            status = -3;
        }

        final Intent response = new Intent(ACTION_RESPONSE_BACKUP);
        // setPackage limits delivery of the answer to the requester's package.
        response.setPackage(requester);
        response.putExtra(EXTRA_CALLER, context.getPackageName());
        response.putExtra(EXTRA_RECEIVER, requester);
        response.putExtra(EXTRA_STATUS, status);
        context.sendBroadcast(response);
    }
}
