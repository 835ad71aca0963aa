package com.caldevio.kada.ui.activity;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.caldevio.core.service.ApiCallback;

/**
 * Base for API callbacks. It holds the given context, ignores progress, shows an error's reason
 * as a toast, and leaves onDataReceived to subclasses.
 */
public abstract class DefaultCallback<T> implements ApiCallback<T> {
    private Context mContext;

    public DefaultCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onProgress(Object id, int progress) {
    }

    @Override
    public abstract void onDataReceived(T data);

    @Override
    public void onException(final String reason) {

        if (mContext != null && !TextUtils.isEmpty(reason)) {
            Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
