/*
 * Writes an error-level log line under the UpdateChecker tag when no Internet connection is
 * available.
 */
package com.welrarel.update.log;

import android.util.Log;

/**
 * Logs connectivity problems of the update check.
 */
public final class ConnectivityLogger {

    
    public static void logNoConnection() {
        Log.e("UpdateChecker", "Cannot connect to the Internet!");
    }
}
