/*
 * Opens the store's details page for a package id, either one that is given or one of the two
 * fixed edition ids.
 */
package fr.braratec.octodroid.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Opens the store page of an app.
 */
public final class PackagesTool
{
    /** The full edition and the premium edition of this app. */
    private static final String PRO_PACKAGE     = "com.example.printoid.phones.pro";
    private static final String PREMIUM_PACKAGE = "com.example.printoid.phones.premium";

    private PackagesTool()
    {
    }

    public static void startGooglePlayFor(@NonNull Context context, @NonNull String packageName)
    {
        // The details URI carries the package id. FLAG_ACTIVITY_NEW_TASK lets a context that is
        // not an activity start the store page, which is how the two edition shortcuts reuse this
        // method.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(store);
    }

    public static void startGooglePlayForPrintoidPro(@NonNull Context context)
    {
        startGooglePlayFor(context, PRO_PACKAGE);
    }

    public static void startGooglePlayForPrintoidPremium(@NonNull Context context)
    {
        startGooglePlayFor(context, PREMIUM_PACKAGE);
    }
}
