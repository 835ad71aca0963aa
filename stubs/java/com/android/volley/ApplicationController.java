// Small replacement of the extended Volley fork the app was built on: the Application that owns the app-wide queue.
package com.android.volley;

import android.app.Application;

import com.android.volley.toolbox.Volley;

/**
 * Application base class holding one request queue for the whole app.
 */
public class ApplicationController extends Application {
    private static ApplicationController sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /** The app-wide queue, created and started on first use. */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /** Cancels the app-wide queue's requests with this tag (0 for those added without one). */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
