// Plain stand-in for the Umeng push vendor service: the service a push message is handed to.
package com.umeng.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Each start command carries one message: its JSON in the "body" extra (see
 * {@link com.umeng.message.entity.UMessage}). The subclass gets it in {@link #onMessage}.
 */
public abstract class UmengBaseIntentService extends Service {

    public static final String EXTRA_BODY = "body";

    /**
     * Stand-in entry for a test or the start: starts the app's push service with a message, as
     * the vendor's channel would.
     */
    public static void deliver(Context context, Class<? extends UmengBaseIntentService> service, String body) {
        context.startService(newMessageIntent(context, service, body));
    }

    public static Intent newMessageIntent(Context context, Class<? extends UmengBaseIntentService> service, String body) {
        return new Intent(context, service).putExtra(EXTRA_BODY, body);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessage(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A message arrived; the "body" extra holds its JSON. */
    protected void onMessage(Context context, Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
