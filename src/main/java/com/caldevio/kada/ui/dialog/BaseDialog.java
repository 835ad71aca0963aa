package com.caldevio.kada.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.caldevio.utils.SafeHandler;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;

/**
 * Base of the app's dialogs. Each time the dialog is shown, start(Effectstype) is called with the
 * entry effect so that the subclass can animate its content view.
 */
public class BaseDialog extends Dialog {

    protected Context mContext;
    private SafeHandler mHandler;
    private Effectstype mEffectstype = Effectstype.Slidetop;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                start(mEffectstype);
            }
        });
    }

    /**
     * Subclasses look up their views here after setContentView.
     */
    void initViews() {
    }

    /**
     * Plays the entry effect; subclasses run it on the view they want animated.
     */
    public void start(Effectstype type) {
    }

    public SafeHandler getHandler() {
        if (mHandler == null) {
            mHandler = new SafeHandler(Looper.getMainLooper());
        }
        return mHandler;
    }
}
