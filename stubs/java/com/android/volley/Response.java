// Small replacement of the extended Volley fork the app was built on: the parsed outcome of a request.
package com.android.volley;

import com.android.volley.error.VolleyError;

/**
 * What {@link Request#parseNetworkResponse} returns: a result, or an error.
 */
public class Response<T> {
    public final T result;
    public final Cache.Entry cacheEntry;
    public final VolleyError error;
    private final boolean success;

    private Response(T result, Cache.Entry cacheEntry, VolleyError error, boolean success) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
        this.success = success;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry, null, true);
    }

    /** A failure; a null error (a parse step that threw) is still a failure. */
    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, null, error, false);
    }

    public boolean isSuccess() {
        return success;
    }
}
