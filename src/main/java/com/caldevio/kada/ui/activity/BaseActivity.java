package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.caldevio.utils.SafeHandler;

/**
 * Base of the app's plain activities. It owns a main-looper handler whose messages come back to
 * handleMessage, and tracks whether the activity is in front.
 */
public class BaseActivity extends Activity implements Handler.Callback {

    protected SafeHandler mHandler;
    private boolean mIsVisible = false;

    /**
     * Built on first use. Subclasses that destroy it must also set mHandler to null, so the next
     * call builds a fresh one.
     */
    public SafeHandler getHandler() {
        if (mHandler == null) {
            mHandler = new SafeHandler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    /**
     * Subclasses handle their own message codes and call super for the rest.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Hides the soft keyboard of the view that has the focus, if any.
     */
    public void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setIsVisible(true);
    }

    @Override
    protected void onPause() {
        setIsVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.destroy();
            mHandler = null;
        }
        super.onDestroy();
    }
}
