package com.caldevio.kada.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.caldevio.utils.NetworkUtils;

/**
 * Watches the system's connectivity broadcasts and tells the app's own parts when the network
 * comes or goes: the local broadcast "com.caldevio.kada.network_changed" with the boolean extra
 * "network_state_key" (true when connected). Only real changes are passed on, not the repeated
 * state the system sends at registration; a switch between Wi-Fi and mobile is one (downloads
 * resume on Wi-Fi and stop on mobile).
 */
public class NetworkReceiver extends BroadcastReceiver {

    public static final String ACTION_NETWORK_CHANGED = "com.caldevio.kada.network_changed";
    public static final String EXTRA_NETWORK_STATE = "network_state_key";

    private static NetworkReceiver sReceiver;

    /** NetworkUtils.getNetConnType: "wifi", "mobile", "other", or "" when not connected. */
    private String mType;

    private NetworkReceiver(String type) {
        mType = type;
    }

    /**
     * Registers the one receiver on the application context; later calls do nothing.
     */
    public static synchronized void registerReceiver(Context context) {
        if (sReceiver != null || context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        sReceiver = new NetworkReceiver(NetworkUtils.getNetConnType(app));
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // The system's own broadcasts still arrive; other apps cannot send to it.
            app.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(sReceiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        String type = NetworkUtils.getNetConnType(context);
        if (type.equals(mType)) {
            return;
        }
        mType = type;
        Intent changed = new Intent(ACTION_NETWORK_CHANGED);
        changed.putExtra(EXTRA_NETWORK_STATE, type.length() > 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(changed);
    }
}
