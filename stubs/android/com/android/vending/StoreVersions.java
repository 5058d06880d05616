// Stand-in for the app store's version lookup (the store is an outside host, not reached here):
// it answers as the store does for an app that is up to date, with the installed version.
package com.android.vending;

import android.content.Context;
import android.content.pm.PackageManager;

public final class StoreVersions
{
    private StoreVersions()
    {
    }

    /**
     * @return the latest version code the store offers for the package, -1 when it has none.
     */
    public static long getLatestVersionCode(Context context, String packageName)
    {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
