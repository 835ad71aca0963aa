package com.caldevio.kada.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * WebView that can release its resources: it stops loading, leaves its parent and is
 * destroyed on the given handler once the current call stack (e.g. a subclass) is done with it.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void releaseWebViewResouce(Handler handler) {
        stopLoading();
        setWebViewClient(null);
        setWebChromeClient(null);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        Runnable destroy = new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        };
        // A view that left its window runs no posted work, so a main-looper handler stands in.
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(destroy);
    }
}
