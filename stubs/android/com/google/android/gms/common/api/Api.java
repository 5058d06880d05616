// Stand-in for Google Play services' Api: the token a client adds to say which service it uses.
package com.google.android.gms.common.api;

public final class Api
{
    private final String mName;

    public Api(String name)
    {
        mName = name;
    }
}
