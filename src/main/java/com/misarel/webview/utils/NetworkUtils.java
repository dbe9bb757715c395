/*
 * Reports whether the device currently has a connected active network.
 */
package com.misarel.webview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** True only when an active network exists and is connected. */
    public static boolean isConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                // Requires the CONNECTED state on top of isConnected; a missing connectivity
                // service or active network falls through to false.
                return netInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }
}
