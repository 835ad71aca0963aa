/*
 * Abstract callback for loads that deliver a pair of results to subclasses. Progress is ignored by
 * default, and a non-empty error description is shown as a short toast when a context was
 * supplied.
 */
package com.caldevio.core.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public abstract class BookDetailCallback<T, K> {
    private Context mContext;

    public BookDetailCallback(Context context) {
        mContext = context;
    }

    public void onProgress(Object tag, int percent) {

    }

    public abstract void onDataReceived(T cur, K data);

    public void onException(String description) {
        if (mContext != null) {
            if (!TextUtils.isEmpty(description)) {
                Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
