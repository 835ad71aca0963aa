// Small replacement of the extended Volley fork the app was built on: the callbacks of one request.
package com.android.volley;

import com.android.volley.error.VolleyError;

/**
 * Receives the outcome of a request on the main thread. Every method is optional, so a caller
 * overrides only what it needs (and may call super).
 */
public abstract class Listener<T> {

    /** The parsed result of a successful request. */
    public void onResponse(T response) {
    }

    /** The request failed: network, HTTP status or parse error. */
    public void onErrorResponse(VolleyError error) {
    }

    /** Bytes received so far of a body of {@code total} bytes (only when the size is known). */
    public void onProgress(long current, long total) {
    }

    /**
     * Called after {@link #onResponse} when the request recorded a cookie while parsing
     * ({@link Request#setResponseCookie}), with that cookie and the raw response text.
     */
    public void onResponseCookie(String rawCookies, String response) {
    }
}
