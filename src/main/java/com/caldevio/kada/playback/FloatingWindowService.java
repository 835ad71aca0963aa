package com.caldevio.kada.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.caldevio.kada.ui.activity.TabActivity;

import de.greenrobot.event.EventBus;

/**
 * The mini-player button service. TabActivity starts it (operation 100) and draws the button
 * itself: show() and hide() post TabActivity.OnShowFloatingWindowEvent / OnHideFloatingWindowEvent,
 * and the button opens ListenActivity. The service shows the button as soon as a story starts
 * playing (except while the lock screen is up, which hides it and brings it back itself);
 * ListenService hides it when a picture book starts.
 */
public class FloatingWindowService extends Service {

    /** The "operation" extra TabActivity starts the service with. */
    public static final int OPERATION_START = 100;

    private static FloatingWindowService sInstance;

    /** Whether the button is showing. */
    public boolean isShow = false;

    private ListenManager mListenManager;

    private final ListenManager.PlayEventCallback mPlayEventCallback = new ListenManager.PlayEventCallback() {
        @Override
        public void handleStateChanged(int state) {
            if (state == ListenServiceBase.STATE_PLAYING && !isShow
                    && !mListenManager.isLockActivityRunning) {
                show();
            }
        }

        @Override
        public void handleErrorOccured() {
        }
    };

    public static FloatingWindowService getsInstance() {
        return sInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mListenManager = ListenManager.getInstance(this);
        mListenManager.addCallback(mPlayEventCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getIntExtra("operation", 0) == OPERATION_START) {
            if (mListenManager.isPlaying()) {
                show();
            }
        }
        return START_NOT_STICKY;
    }

    public void show() {
        isShow = true;
        EventBus.getDefault().post(new TabActivity.OnShowFloatingWindowEvent());
    }

    public void hide() {
        isShow = false;
        EventBus.getDefault().post(new TabActivity.OnHideFloatingWindowEvent());
    }

    @Override
    public void onDestroy() {
        mListenManager.removeCallback(mPlayEventCallback);
        if (isShow) {
            hide();
        }
        sInstance = null;
        super.onDestroy();
    }
}
