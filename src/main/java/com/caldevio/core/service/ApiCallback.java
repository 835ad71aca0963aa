/*
 * Callback that receives tagged progress percentages, a typed result, or an error description.
 */
package com.caldevio.core.service;

public interface ApiCallback<T> {
    public void onProgress(Object tag,int percent);
    public void onDataReceived(T cur);
    public void onException(String description);
}
