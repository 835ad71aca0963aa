// Small replacement of the extended Volley fork the app was built on: performs one request.
package com.android.volley;

import com.android.volley.error.VolleyError;

public interface Network {
    /** Runs the request on the calling (worker) thread; a non-2xx status is a VolleyError. */
    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
