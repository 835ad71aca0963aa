package com.caldevio.kada.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

/**
 * Watches the system's phone-state broadcast (declared in the manifest) and tells the app's own
 * parts when a call rings or is answered: the local broadcast "com.caldevio.kada.phone_state",
 * on which ListenService pauses a playing story. The end of a call (idle) is not passed on.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    public static final String ACTION_PHONE_STATE = "com.caldevio.kada.phone_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PHONE_STATE));
        }
    }
}
