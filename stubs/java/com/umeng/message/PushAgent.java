// Plain stand-in for the Umeng push vendor service: the push client (no vendor server; messages come from deliverClick).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAgent {

    private static PushAgent sInstance;

    private UmengNotificationClickHandler mClickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    /** Whether several notifications are grouped into one (the name is the SDK's); nothing to group here. */
    public void setMergeNotificaiton(boolean merge) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    /** Turns push on; there is no vendor server to register with. */
    public void enable() {
    }

    /** There is no vendor server to send the alias to. */
    public boolean addAlias(String alias, String type) {
        return true;
    }

    /**
     * Stand-in entry for a test or the start: hands a message to the registered click handler,
     * as the user's tap on its notification would. Returns false when no handler is set.
     */
    public boolean deliverClick(Context context, UMessage msg) {
        if (mClickHandler == null) {
            return false;
        }
        mClickHandler.launchApp(context, msg);
        return true;
    }

    /** The same with the message as JSON (see {@link UMessage}). */
    public boolean deliverClick(Context context, String json) throws JSONException {
        return deliverClick(context, new UMessage(new JSONObject(json)));
    }
}
