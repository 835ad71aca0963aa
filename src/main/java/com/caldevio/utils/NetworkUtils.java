/*
 * Looks up the active network through the system connectivity service on each call and reports
 * whether it is connected or what kind of link it is; both public methods share one private
 * lookup.
 */
package com.caldevio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state from the ConnectivityManager.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi" on Wi-Fi, "mobile" on a cellular connection, "other" for any other connected type,
     * and "" when not connected.
     */
    public static String getNetConnType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting or has dropped counts the same as having
        // none.
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        // A null context gives null, which both callers read as not connected instead of throwing.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
