/*
 * A blocking progress dialog. initViews builds an endless one-second linear 0–360 rotation on the
 * broom image. BaseDialog's show listener calls start, so the spin restarts each time the dialog
 * appears, and dismiss cancels it before the window closes. Touches outside the dialog do not
 * close it.
 */
package com.caldevio.kada.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.caldevio.kada.R;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;

/**
 * Shown while the caches are deleted: a turning broom icon. It is dismissed by whoever started the
 * clearing.
 */
public class ClearCacheDialog extends BaseDialog {

    private ObjectAnimator mAnimator;

    public ClearCacheDialog(Context context) {
        super(context, R.style.popup_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_clear_cache);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    void initViews() {
        ImageView clear = (ImageView) findViewById(R.id.iv_clear);
        mAnimator = ObjectAnimator.ofFloat(clear, "rotation", 0, 360);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void start(Effectstype type) {
        // Guards against start running before onCreate has created the animator.
        if (mAnimator != null) {
            mAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        if (mAnimator != null) {
            // Cancelling stops the infinite repeat, which would otherwise keep running after the
            // window is gone.
            mAnimator.cancel();
        }
        super.dismiss();
    }
}
