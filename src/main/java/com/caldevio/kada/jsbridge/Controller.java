/*
 * Base class for the controllers that RouteHandler registers. It keeps the hosting Activity and
 * WebView, turns JavaScript on for the WebView, and declares the synchronous actions getUserInfo
 * and selectPicture, which answer with an empty result.
 */
package com.caldevio.kada.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

public class Controller extends BaseController {
	
	protected static final String TAG = Controller.class.getSimpleName();

    protected Activity mContext;
    protected WebView mWebView;

    protected Uri mPictureUri;


    protected int mWidth;
    protected int mHeight;

    public Controller(Activity context) {
        super();
        this.mContext = context;
    }

    public Controller(Activity context, WebView webView) {
        super();
        this.mContext = context;
        this.mWebView = webView;
        setJavaScriptEnabled();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setJavaScriptEnabled() {
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
        }
    }

    protected ActionResult contentActionResult(String value){
        return new ActionResult(value);
    }

    /**
     * Returning null makes BaseController.makeResult reply with ActionResult(""), which
     * JsBridge.callHandler treats as a deferred answer when it reads as empty.
     */
    protected ActionResult emptyActionResult(){
        return null;
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult getUserInfo(String...args) {
        return emptyActionResult();
    }

    /**
     * 选择图片
     */
    @ActionAnnotation(isAsyn = false)
    public ActionResult selectPicture(String... args){
        return emptyActionResult();
    }

}
