/*
 * Holds deferred replies to JS calls in a process-wide singleton. An action that cannot answer at
 * once calls registToken with a name. JsBridge.callHandler then stores the JS callback id and
 * response sink under that current token through regist. Later, native code calls post with the
 * same token to push the result to the page. Each entry is removed when posted, so a registration
 * is answered at most once, and init clears all pending entries whenever a new JsBridge is built.
 */
package com.caldevio.kada.jsbridge;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 该类用于js异步请求，web的js和native交互 中，
 * 一般是js调用一个java方法，有2种，1种是同步，1种是异步
 * 同步的话，可以直接调用callback
 * 异步的话，证明native需要单独执行，比如需要开activity，执行网络请求等等，这时候定义在传到
 * native执行之后，直接返回null，控制器应该handle null，
 * 例如JsBridge类里的callHandler就handle了null
 * 然后，当native执行完之后，通过全局注册的token，
 * 发送消息，这个消息由native发送到js，js注册对应的js执行，这样就让js得到结果
 */
public class AsyncBridgeManager {

    /**
     * 对js回调的bridgestring的封装
     */
    private class ResponeHodle {
        public String callbackId;
        public IRespone respone;
    }

    /**
     * map key is token
     */
    private ConcurrentHashMap<String, ResponeHodle> asyncMap = new ConcurrentHashMap<String, ResponeHodle>();

    public static AsyncBridgeManager getInstance() {
        return Holder.instance;
    }

    /**
     * 当前注册的token
     */
    private String currentToken;

    static class Holder {
        static AsyncBridgeManager instance = new AsyncBridgeManager();
    }

    private AsyncBridgeManager() {
    }

    public void registToken(String token) {
        currentToken = token;
    }

    String getCurrentToken() {
        return currentToken;
    }

    public void regist(String key, String callbackId, IRespone respone) {
        ResponeHodle asyncRespone = new ResponeHodle();
        asyncRespone.callbackId = callbackId;
        asyncRespone.respone = respone;

        // A null or empty token, as when no action has called registToken yet, stores nothing, so
        // that JS callback never gets a reply.
        if (!TextUtils.isEmpty(key)) {
            asyncMap.put(key, asyncRespone);
        }
    }

    public void post(String token, ActionResult action) {

        if (TextUtils.isEmpty(token) || action == null) return;
        // The entry is removed even when the result turns out empty, so an empty result drops the
        // pending callback; post never resets currentToken.
        ResponeHodle async = asyncMap.remove(token);

        if (async != null) {
            IRespone respone = async.respone;
            if (respone != null) {
                String callbackId = async.callbackId;
                if (!TextUtils.isEmpty(callbackId) && !TextUtils.isEmpty(action.getResult())) {
                    ResponeUtil.callbackJs(respone, callbackId, action.getResult());
                }
            }
        }
    }

    //call reset before a webviewbridge is inited.
    void init() {
        clear();
    }

    //reset this
    void clear() {
        asyncMap.clear();
    }

}
