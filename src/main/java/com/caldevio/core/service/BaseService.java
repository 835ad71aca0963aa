/*
 * Base for services that deliver EventBus events on the main thread. postEvent wraps an event in a
 * message for a main-looper handler, and handleMessage posts that message's object to the default
 * bus. recycle destroys the handler, and any later getHandler call builds a new one.
 */
package com.caldevio.core.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caldevio.utils.SafeHandler;

import de.greenrobot.event.EventBus;

public class BaseService implements Handler.Callback {
    protected final int MSG_POST_EVENT = 100;

    private SafeHandler mHander;
    protected BaseService() {
        mHander = null;
        // Created up front; getHandler rebuilds it lazily after recycle has cleared it.
        getHandler();
    }

    protected SafeHandler getHandler() {
        if(mHander == null) {
            mHander = new SafeHandler(Looper.getMainLooper(), this);
        }
        return mHander;
    }

    /**
     *  子类需要继承实现来完成初始化操作
     */
    public void initialize() {
    }

    /**
     * 子类使用需要继承
     * 代替OnDestroy()
     * */
    public void recycle() {
        if(mHander != null) {
            mHander.destroy();
            mHander = null;
        }
    }

    /**
     * util method
     * */
    protected void postEvent(Object event) {
        // Events go through the handler so subscribers receive them on the main looper even when
        // posted from a background thread.
        synchronized(this) {
            Message msg = getHandler().obtainMessage(MSG_POST_EVENT);
            msg.what = MSG_POST_EVENT;
            msg.obj = event;
            getHandler().sendMessage(msg);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Any other message code returns false and is left unhandled here.
        if(msg.what == MSG_POST_EVENT) {
            EventBus.getDefault().post(msg.obj);
            return true;
        }
        return false;
    }
    
    /**
     * Flag that subclasses set when syncing with the server is done; reads and writes lock this
     * instance.
     */
    public boolean isSyncedWithServerDone(){
        synchronized (this) {
            return isSyncedWithServer;
        }
    }
    
    protected void setSyncedWithServerDone(boolean flag){
        synchronized (this) {
            this.isSyncedWithServer = flag;
        }
    }
    
    private boolean isSyncedWithServer = false;
}
