// Stand-in for Google Play services, which is a program on the device and is not served here.
// It answers that Play services is there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
