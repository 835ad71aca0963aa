// Plain stand-in for the GeTui push vendor service: no vendor server; it hands out a client id made on this device
// and hands a message to the app's receiver when a test or the start gives it one (deliver).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static PushManager sInstance;

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /** Starts the push client; there is no vendor server to register with. */
    public void initialize(Context context) {
    }

    /** A client id made once on this device and kept; never null. */
    public synchronized String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui_push_stand_in", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }

    /**
     * Stand-in entry for a test or the start: hands a pass-through message's payload (as bytes in
     * the "payload" extra) to the app's receiver, whose manifest entry takes the broadcast
     * "com.igexin.sdk.action.kada", as the vendor's channel would.
     */
    public void deliver(Context context, String payload) {
        Intent intent = new Intent("com.igexin.sdk.action.kada").setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra("payload", payload.getBytes()));
    }
}
