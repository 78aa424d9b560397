/*
 * Plain stand-in for the crash reporting service's client (not served by any registry): it only
 * writes what the app reports to the log.
 */
package com.splunk.mint;

import android.util.Log;

public class Mint {

    private static final String TAG = "Mint";

    public static void logException(Throwable e) {
        Log.w(TAG, e);
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
