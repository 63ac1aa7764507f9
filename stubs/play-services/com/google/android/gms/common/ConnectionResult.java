// Stand-in for Google Play services, which is a program on the device and is not served here.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
