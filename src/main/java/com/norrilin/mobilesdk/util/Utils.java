/*
 * Static Android helpers: a connectivity check made before network work, and debug logging.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Utils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A null active network, or one not yet connected, both count as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void appendLog(String tag, String message) {
        Log.d(tag, message);
    }
}
