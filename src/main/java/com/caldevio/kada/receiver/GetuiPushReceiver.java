package com.caldevio.kada.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldevio.core.service.PushService;

/**
 * Receives the GeTui push service's broadcast (declared in the manifest). A pass-through message
 * carries its payload, the address of a push detail, as bytes in the "payload" extra; PushService
 * loads that detail, which puts the animated badge on a tab and plays its sound.
 */
public class GetuiPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] payload = intent.getByteArrayExtra("payload");
        if (payload != null) {
            PushService.loadPushDetail(new String(payload));
        }
    }
}
