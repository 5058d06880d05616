/*
 * Opens a chooser of mail apps addressed to the support address from resources. The subject is
 * formatted from the app name, its version name, the device model and the Android release.
 */
package fr.braratec.octodroid.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;

/**
 * Writes to the app's support: a mail to its address, with the app version and the device in the
 * subject.
 */
public final class ContactTool
{
    private ContactTool()
    {
    }

    public static void contactByMail(@NonNull Context context)
    {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info does not stop the mail, which then carries - as the version.
            version = "-";
        }

        // ACTION_SENDTO with a mailto URI lets only mail apps answer.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.home_contact_mail)));
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.home_contact_subject,
                      context.getString(R.string.app_name), version, Build.MODEL, Build.VERSION.RELEASE));
        mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is the intent actually started. Its FLAG_ACTIVITY_NEW_TASK lets a context
        // that is not an activity start it.
        context.startActivity(Intent.createChooser(mail, context.getString(R.string.assistance)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
