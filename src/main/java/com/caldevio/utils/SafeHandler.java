package com.caldevio.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that can be switched off. After destroy() every pending message and runnable is
 * removed, new ones are refused and nothing more is dispatched, so a handler kept by a finished
 * screen or service no longer runs its work. The no-argument form uses the current thread's
 * looper, or the main looper on a thread that has none.
 */
public class SafeHandler extends Handler {

    private volatile boolean mDestroyed;

    public SafeHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public SafeHandler(Looper looper) {
        super(looper);
    }

    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (mDestroyed) {
            return false;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (!mDestroyed) {
            super.dispatchMessage(msg);
        }
    }

    public void destroy() {
        mDestroyed = true;
        removeCallbacksAndMessages(null);
    }
}
