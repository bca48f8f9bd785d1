// Stand-in for play-services' ConnectionResult (play services are not served here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
