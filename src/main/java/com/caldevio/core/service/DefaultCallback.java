package com.caldevio.core.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Default callback implementation; shows the exception reason as a toast when a context is given.
 * 
 */
public abstract class DefaultCallback<T> implements ApiCallback<T> {

    private Context mContext;

    public DefaultCallback() {
        mContext = null;
    }

    public DefaultCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onProgress(Object id, int progress) {
        // do nothing
    }

    @Override
    public abstract void onDataReceived(T info);

    @Override
    public void onException(String reason) {
        if (mContext != null && !TextUtils.isEmpty(reason)) {
            Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
        }
    }

}
