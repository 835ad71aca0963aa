// Small replacement of the extended Volley fork the app was built on: one HTTP request and its delivery.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * A request run by a {@link RequestQueue} worker: the body is read and
 * {@link #parseNetworkResponse} runs on the worker thread, and the listener is called on the main
 * thread. A {@link RequestFuture} listener is completed on the worker thread itself, since it is
 * waited on from a background thread.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private static Handler sMainHandler;

    private final int mMethod;
    private final String mUrl;
    private final Listener<T> mListener;
    /** Untagged requests carry tag 0, so cancelAll(0) cancels them. */
    private Object mTag = 0;
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    private volatile boolean mCanceled;
    private volatile String mResponseCookie;

    public Request(int method, String url, Listener<T> listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /** Accepted for the callers' sake: no response is ever read back from a cache here. */
    public void setShouldCache(boolean shouldCache) {
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** Nothing is delivered after this; a waiting RequestFuture is released. */
    public void cancel() {
        if (mCanceled) {
            return;
        }
        mCanceled = true;
        if (mListener instanceof RequestFuture) {
            ((RequestFuture<?>) mListener).cancel(true);
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setResponseCookie(String cookie) {
        mResponseCookie = cookie;
    }

    public String getResponseCookie() {
        return mResponseCookie;
    }

    /** Extra request headers. */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Form fields sent as the body of a POST; null sends none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The POST body: getParams() form-encoded in UTF-8, or null when there are no params. */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the raw response into a result or an error; runs on the worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Reads a 2xx response body on the worker thread; contentLength is -1 when unknown.
     * The default keeps the whole body in memory.
     */
    public byte[] handleResponseBody(InputStream in, long contentLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? (int) contentLength : 1024);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Reports download progress to the listener. */
    protected void postProgress(final long current, final long total) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled && mListener != null) {
                    mListener.onProgress(current, total);
                }
            }
        });
    }

    /** Worker thread: parse, then deliver the result or the error. */
    void dispatchResponse(NetworkResponse networkResponse) {
        final Response<T> response = parseNetworkResponse(networkResponse);
        if (!response.isSuccess()) {
            deliverError(response.error != null ? response.error
                    : new VolleyError("服务器异常"));
            return;
        }
        final String cookie = mResponseCookie;
        final String text = cookie == null ? null : bodyText(networkResponse);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCanceled || mListener == null) {
                    return;
                }
                mListener.onResponse(response.result);
                if (cookie != null) {
                    mListener.onResponseCookie(cookie, text);
                }
            }
        });
    }

    void deliverError(final VolleyError error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled && mListener != null) {
                    mListener.onErrorResponse(error);
                }
            }
        });
    }

    private static String bodyText(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    void post(Runnable r) {
        if (mListener instanceof RequestFuture) {
            r.run();
            return;
        }
        synchronized (Request.class) {
            if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(r);
    }
}
