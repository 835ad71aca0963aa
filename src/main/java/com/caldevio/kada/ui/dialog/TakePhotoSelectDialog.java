/*
 * Lets the user pick a photo source, either camera or gallery, and reports the choice through a
 * DialogInterface.OnClickListener. show(listener) stores the callback and then shows the dialog.
 * The camera button sends which = 0 and the gallery button which = 1, and both then dismiss.
 * Tapping the background or the close button dismisses without calling back. start(Effectstype)
 * runs the effect's animator on the photo panel.
 */
package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.effects.BaseEffects;
import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;

public class TakePhotoSelectDialog extends BaseDialog {

    RelativeLayout layout;

    public TakePhotoSelectDialog(Context context) {
        super(context, R.style.popup_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_take_photo_selector);
        initViews();
    }

    @Override
    public void start(Effectstype type) {
        // layout is null until initViews has run from onCreate, so starting an effect before the
        // dialog is created does nothing.
        BaseEffects animator = type.getAnimator();
        if(layout != null) {
            animator.start(layout);
        }
    }

    @Override
    void initViews() {
        super.initViews();
        View view = findViewById(R.id.dialog_bg);
        view.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                TakePhotoSelectDialog.this.dismiss();
            }
        });
        layout = (RelativeLayout) findViewById(R.id.photo_layout);
        findViewById(R.id.close).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                TakePhotoSelectDialog.this.dismiss();
            }
        });
        findViewById(R.id.camera).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                // A dialog shown through the plain show() has no listener, so camera and gallery
                // only dismiss.
                if(mOnClickListener != null) {
                    mOnClickListener.onClick(TakePhotoSelectDialog.this, 0);
                }
                TakePhotoSelectDialog.this.dismiss();
            }
        });
        findViewById(R.id.gallery).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                if(mOnClickListener != null) {
                    mOnClickListener.onClick(TakePhotoSelectDialog.this, 1);
                }
                TakePhotoSelectDialog.this.dismiss();
            }
        });
    }

    DialogInterface.OnClickListener mOnClickListener;

    /**
     * The listener must be stored before show(), since the button handlers read mOnClickListener
     * when they are tapped.
     */
    public void show(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        show();
    }

    @Override
    public void show() {
        super.show();

    }



}
