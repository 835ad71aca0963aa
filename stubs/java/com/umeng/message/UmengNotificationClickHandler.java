// Plain stand-in for the Umeng push vendor service: what happens when the user opens a push notification.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

/**
 * Registered with {@link PushAgent#setNotificationClickHandler}; {@link PushAgent#deliverClick}
 * hands it a message as a tap on the notification would.
 */
public class UmengNotificationClickHandler {

    /** Opens the app; apps override this to go where the message says. */
    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
