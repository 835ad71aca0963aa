package com.caldevio.kada.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.HonorService;
import com.caldevio.kada.R;
import com.caldevio.kada.settings.Settings;
import com.caldevio.utils.SafeHandler;

/**
 * Base of the activities that host support fragments. Besides the handler and the visibility flag
 * it runs the usage-time limit: startCheck() arms a timer from the limit in Settings, and when it
 * runs out a rest screen covers the activity the next time it is in front.
 */
public class BaseFragmentActivity extends FragmentActivity implements Handler.Callback {

    /** Sent by subclasses (TabActivity) to look for a granted medal that has not been shown. */
    private static final int MSG_CHECK_GRANTED_MEDAL = 100;
    /** The usage time set in Settings has run out. */
    private static final int MSG_TIME_LIMIT_REACHED = 201;

    protected SafeHandler mHandler;
    private boolean mIsVisible = false;
    /** The limit ran out while the activity was not in front; the rest screen waits for it. */
    private boolean mTimeLimitReached = false;
    private Dialog mRestDialog;

    public SafeHandler getHandler() {
        if (mHandler == null) {
            mHandler = new SafeHandler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_GRANTED_MEDAL:
                if (AuthService.getInstance().isAuthorized()) {
                    HonorService.getInstance().checkIfNeedDisplayMedal();
                }
                return true;
            case MSG_TIME_LIMIT_REACHED:
                mTimeLimitReached = true;
                if (isVisible()) {
                    showRestDialog();
                }
                return true;
        }
        return false;
    }

    public void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * True from onResume, false from onPause. Coming to the front after the limit ran out shows
     * the rest screen.
     */
    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
        if (isVisible && mTimeLimitReached) {
            showRestDialog();
        }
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

    /**
     * (Re)starts the usage-time check from the limit in Settings, in minutes; a limit that ran out
     * counts no more. A limit of 0 means no limit: the pending check is dropped and a shown rest
     * screen goes away.
     */
    public void startCheck() {
        getHandler().removeMessages(MSG_TIME_LIMIT_REACHED);
        mTimeLimitReached = false;
        int minutes = Settings.getInstance().getLimitTime();
        if (minutes <= 0) {
            if (mRestDialog != null && mRestDialog.isShowing()) {
                mRestDialog.dismiss();
            }
            return;
        }
        long end = SystemClock.uptimeMillis() + minutes * 60L * 1000L;
        getHandler().sendMessageAtTime(getHandler().obtainMessage(MSG_TIME_LIMIT_REACHED), end);
    }

    /**
     * Covers the screen and cannot be cancelled; its one button closes the activity.
     */
    void showRestDialog() {
        if (isFinishing()) {
            return;
        }
        if (mRestDialog == null) {
            mRestDialog = new Dialog(this, R.style.popup_dialog);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(Color.parseColor("#E6FFF3D6"));
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            TextView text = new TextView(this);
            text.setText("今天的使用时间到了\n休息一下，保护眼睛吧");
            text.setTextColor(Color.parseColor("#5A3A00"));
            text.setTextSize(20);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
            Button exit = new Button(this);
            exit.setText("退出");
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRestDialog.dismiss();
                    finish();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = padding;
            layout.addView(exit, lp);
            mRestDialog.setContentView(layout);
            mRestDialog.setCancelable(false);
            mRestDialog.setCanceledOnTouchOutside(false);
        }
        if (!mRestDialog.isShowing()) {
            mRestDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (mRestDialog != null && mRestDialog.isShowing()) {
            mRestDialog.dismiss();
        }
        mRestDialog = null;
        if (mHandler != null) {
            mHandler.destroy();
            mHandler = null;
        }
        super.onDestroy();
    }
}
