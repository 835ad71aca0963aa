/*
 * Shows a full-screen loading dialog that plays an animated PNG read from the app's assets. The
 * image view is stretched to the screen's width and height, and the asset is decoded into a
 * Drawable by PngAndroid. The drawable is set and started only when it is an AnimationDrawable;
 * otherwise the view keeps whatever the layout gives it. start(Effectstype) does nothing, so no
 * entry effect is applied.
 */
package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.caldevio.kada.R;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;

import java.io.IOException;
import java.io.InputStream;

import net.ellerton.japng.android.api.PngAndroid;
import net.ellerton.japng.error.PngException;

public class LoadingDialog extends BaseDialog {

    Context mContext;
    public LoadingDialog(Context context) {
        super(context, R.style.popup_dialog);
        mContext = context;
    }
    Drawable kadaApng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_loading);
        initView();

    }

    @Override
    public void start(Effectstype type) {

    }

    void initView() {
        ImageView loading = (ImageView) findViewById(R.id.loading_image);
        // Writing into the existing layout params sizes the view to the whole screen before it is
        // first laid out.
        loading.getLayoutParams().width = ScreenUtil.getScreenWidth(mContext);
        loading.getLayoutParams().height = ScreenUtil.getScreenHeight(mContext);
        InputStream in = null;
        try {
            in = mContext.getAssets().open("apng/kada_loading.png");
            // Any read or decode error is printed and leaves kadaApng null, so the animation block
            // below is skipped.
            kadaApng = PngAndroid.readDrawable(mContext, in);
        } catch (PngException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether decoding worked or failed.
            FileUtils.closeQuietly(in);
        }
        if( kadaApng != null && kadaApng instanceof AnimationDrawable) {
            loading.setImageDrawable(kadaApng);
            ((AnimationDrawable)kadaApng).start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

}
