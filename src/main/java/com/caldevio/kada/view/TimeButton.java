/*
 * Button that, on click, runs any outside click listener and, if setIsEffective(true) was called,
 * disables itself and counts down from lenght milliseconds, showing the remaining seconds followed
 * by textafter, then re-enables with textbefore. A java.util.Timer ticks once a second on its own
 * thread and posts to a Handler, which updates the text and time on the handler's thread.
 * setOnClickListener is overridden so the button stays its own real listener and keeps any other
 * listener aside. start(width) separately runs a morphing animation once.
 */
package com.caldevio.kada.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.caldevio.kada.R;
import com.caldevio.kada.animator.MorphingAnimation;

import java.util.Timer;
import java.util.TimerTask;

public class TimeButton extends Button implements View.OnClickListener {

    /**
     * Countdown length in milliseconds; defaults to 60000.
     */
    private long lenght = 60 * 1000;// 倒计时长度,这里给了默认60秒
    private String textafter = "秒后重新获取";
    private String textbefore = "点击获取验证码";
    private final String TIME = "time";
    private final String CTIME = "ctime";
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Milliseconds left, reduced by 1000 on each tick.
     */
    private long time;
    private StateListDrawable mIdleStateDrawable;
    private OnClickListener mOnclickListener;
    MorphingAnimation animation;

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        init();
    }

    public TimeButton(Context context) {
        super(context);
        setOnClickListener(this);
        init();
    }

    void init() {
    }

    private MorphingAnimation createMorphing(int width) {
        MorphingAnimation animation = new MorphingAnimation(TimeButton.this);
        animation.setFromWidth(width);
        // Target width is half the width less view_margin; for example 600 with a 16 px margin
        // gives 284.
        animation.setToWidth(width / 2 - getResources().getDimensionPixelOffset(R.dimen.view_margin));
        return animation;
    }

    /**
     * A cancelled Timer cannot be rescheduled, so each countdown creates a fresh Timer and task
     * and resets time to lenght.
     */
    private void initTimer() {
        time = lenght;
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread; the message moves the UI update to the handler.
                handler.sendEmptyMessage(1);
            }

        };
    }

    /**
     * Cancels and drops both objects; with nothing running, it does nothing.
     */
    private void clearTimer() {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = null;

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The constructors pass this, which is registered with the view; any other listener is
        // only stored and called from onClick.
        if(l instanceof TimeButton){
            super.setOnClickListener(l);
        }else{
            this.mOnclickListener = l;
        }
    }

    boolean isEffective;

    public void setIsEffective(boolean isEffective){
        this.isEffective = isEffective;
    }

    @Override
    public void onClick(View v) {
        if(mOnclickListener != null){
            mOnclickListener.onClick(v);
        }
        // The countdown runs only when the flag is set; otherwise a click just reaches the outside
        // listener.
        if(isEffective){
            initTimer();
            this.setText(time / 1000 + textafter);
            this.setEnabled(false);
            // Delay 0, so the first tick runs right away, then one every second.
            timer.schedule(timerTask, 0, 1000);
        }

    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With lenght 60000, the ticks show 60 down to 0; the tick showing 0 leaves time at
            // -1000, which restores the button and stops the timer, 61 ticks in all.
            TimeButton.this.setText(time / 1000 + textafter);
            time -= 1000;
            if (time < 0) {

                TimeButton.this.setEnabled(true);
                TimeButton.this.setText(textbefore);
                clearTimer();
            }
        }
    };

    public void start(int width) {
        // The animation is created and started only once; later calls do nothing.
        if (animation == null) {
            animation = createMorphing(width);
            animation.start();
        }
    }

    /**
     * Stops ticking so no further text updates are posted.
     */
    public void onDestroy() {
        clearTimer();
    }

    /**
     * time <= 0 holds both before any countdown (field default 0) and after one has finished
     * (-1000), so this starts a full countdown and disables the button in either case.
     */
    public void onCreate(Bundle bundle) {
        if (time <= 0) {
            initTimer();
            time = Math.abs(time);
            timer.schedule(timerTask, 0, 1000);
            this.setText(time / 1000 + textafter);
            this.setEnabled(false);
        }
    }

    /**
     * Setters return this for chaining; the new text appears on the next tick.
     */
    public TimeButton setTextAfter(String text1) {
        this.textafter = text1;
        return this;
    }

    /**
     * Unlike setTextAfter, also shows the text at once.
     */
    public TimeButton setTextBefore(String text0) {
        this.textbefore = text0;
        this.setText(textbefore);
        return this;
    }

    /**
     * Applies from the next initTimer; a countdown already running keeps its time.
     */
    public TimeButton setLenght(long lenght) {
        this.lenght = lenght;
        return this;
    }

}
