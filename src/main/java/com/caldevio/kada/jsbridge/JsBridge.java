/*
 * Object exposed to page JavaScript that routes calls to a controller and sends replies back
 * through an IRespone. A synchronous reply with text goes out at once through
 * ResponeUtil.callbackJs. Async actions and empty synchronous replies are parked in
 * AsyncBridgeManager under the token the action set, and post answers them later. Building a
 * JsBridge clears every pending async reply.
 */
package com.caldevio.kada.jsbridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JsBridge {

    private IRespone calljs;
    private Context mContext;
    private IControllerInvoker controller;


    public JsBridge(IRespone host, Context context, IControllerInvoker controller) {
        calljs = host;
        mContext = context;
        //get app controller instance
        this.controller = controller;

        // todo: 这里看看是否需要reset
        AsyncBridgeManager.getInstance().init();
    }

    // called from the js side to invoke a native method
    @JavascriptInterface
    public void callHandler(String funName, String callbackId) {
        callHandler(funName, "", callbackId);
    }

    @JavascriptInterface
    public void callHandler(String funName, String args, String callbackId) {

        if (TextUtils.isEmpty(funName) || controller == null)
            return;

        if (controller.isAsync(funName)) {
            // The action runs first so that it can call registToken before the token is read on
            // the next lines.
            controller.onJsCall(callbackId, funName, args);
            // 设置 异步消息
            String token = AsyncBridgeManager.getInstance().getCurrentToken();
            AsyncBridgeManager.getInstance().regist(token, callbackId, calljs);
        } else {
            String result = controller.onJsCall(callbackId, funName, args);

            // An empty reply means the action will answer later, so the callback is registered
            // under whatever token is current.
            if (TextUtils.isEmpty(result)) {
                String token = AsyncBridgeManager.getInstance().getCurrentToken();
                AsyncBridgeManager.getInstance().regist(token, callbackId, calljs);
            } else {
                ResponeUtil.callbackJs(calljs, callbackId, result);
            }
        }
    }

    //for js debug
    @JavascriptInterface
    public void debug(String callbackId, String args) {
        if (args == null)
            Toast.makeText(mContext, "args is Null", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mContext, args, Toast.LENGTH_SHORT).show();
    }
}
