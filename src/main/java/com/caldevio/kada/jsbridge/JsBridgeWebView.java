/*
 * WebView that installs a JsBridge for the app's own pages and runs the JS replies the bridge
 * sends back. Each loadUrl or loadDataWithBaseURL first calls setJsBridge. When the bridge is
 * enabled and a controller is set, setJsBridge adds a fresh bridge for own pages and removes it
 * for any other page. Acting as the IRespone, the view posts each reply to its Handler and loads
 * it as a javascript: URL, which setJsBridge skips so the bridge is not rebuilt.
 */
package com.caldevio.kada.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;

import com.caldevio.core.service.MomService;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.kada.view.MyWebView;

import java.io.File;
import java.io.IOException;

/**
 * 初始化WebView
 * 设置java和javascript的交互
 * 调用handle方法给js端
 *
 */
public class JsBridgeWebView extends MyWebView implements IRespone {
    private IControllerInvoker mController;
    private String js2JavaObjName = "WebViewJavascriptBridge";

    private Handler mHandler = new Handler();

    private boolean enableJsBridge = false;

    public JsBridgeWebView(Context context) {
        super(context);
    }

    public JsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JsBridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableJsBridge(boolean value) {
        enableJsBridge = value;
    }

    public boolean getEnableJsBridge() {
        return enableJsBridge;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public String getJs2JavaObjName() {
        return js2JavaObjName;
    }

    public void setJs2JavaObjName(String js2JavaObjName) {
        this.js2JavaObjName = js2JavaObjName;
    }

    public void setDefaultController(IControllerInvoker controller) {
        this.mController = controller;
    }

    public IControllerInvoker getDefaultController() {
        return this.mController;
    }

    public void initWebViewSetting(String js2JavaObjName, boolean enableJsBridge) {
        this.js2JavaObjName = js2JavaObjName;
        this.enableJsBridge = enableJsBridge;
    }

    @Override
    public void loadUrl(String url) {
        try {
            // The bridge is set before the load because an added JavaScript interface becomes
            // visible to the page only on its next load; any Throwable from either step is
            // swallowed.
            setJsBridge(url);
            super.loadUrl(url);
        } catch (Throwable e) {
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        setJsBridge(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void releaseWebViewResouce(Handler handler) {
        super.releaseWebViewResouce(handler);
        this.removeJavascriptInterface(js2JavaObjName);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setJsBridge(String url) {
        if (url == null || "".equals(url) || !enableJsBridge) return;
        if (url.startsWith("javascript:")) return;
        // A foreign page would otherwise keep the interface left from an earlier own page, so the
        // interface is removed.
        if (!isOwnPage(url)) {
            this.removeJavascriptInterface(js2JavaObjName);
            return;
        }
        if (!getSettings().getJavaScriptEnabled())
            getSettings().setJavaScriptEnabled(true);

        // if there is a controller, set the bridge.
        if (this.mController != null) {
            // Each new JsBridge clears pending async replies, and the old interface is removed
            // before the new one is added under the same name.
            JsBridge jsBridge = new JsBridge(this, this.getContext(), mController);
            this.removeJavascriptInterface(js2JavaObjName);
            this.addJavascriptInterface(jsBridge, js2JavaObjName);
        }
    }

    /**
     * The native handlers are for the app's own pages alone: those of its servers and the parent
     * channel's files in its cache.
     */
    private static boolean isOwnPage(String url) {
        Uri uri = Uri.parse(url);
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
                // The trailing separator keeps a sibling such as cache2 from matching the prefix,
                // and canonical paths resolve "..", so a file URL under the cache dir that climbs
                // out with ".." falls outside.
                String cache = new File(MomService.cacheDirPath()).getCanonicalPath() + File.separator;
                return uri.getPath() != null && new File(uri.getPath()).getCanonicalPath().startsWith(cache);
            } catch (IOException e) {
                return false;
            }
        }
        String host = uri.getHost();
        // Only exact host matches count, compared case-insensitively; a subdomain of either base
        // URL host is not accepted.
        return host != null && (host.equalsIgnoreCase(Uri.parse(UrlAPI.BASE_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(UrlAPI.BASE_MON_URL).getHost()));
    }

    @Override
    public void handle(final String js) {
        // A null handler from setHandler makes replies silently dropped.
        if (mHandler == null || js == null || "".equals(js)) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(js);
            }
        });
    }

}
