// Stand-in for the device's Play services (not rebuilt here): names a result code for the log.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "ERROR " + errorCode;
    }
}
