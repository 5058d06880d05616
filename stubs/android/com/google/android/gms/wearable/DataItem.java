// Stand-in for Google Play services' wearable DataItem: a path and its payload.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem
{
    Uri getUri();

    byte[] getData();
}
