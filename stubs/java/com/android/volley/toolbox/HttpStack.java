// Small replacement of the extended Volley fork the app was built on: one HTTP exchange.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.IOException;

public interface HttpStack {
    /**
     * Sends the request with its headers and body and returns the response of any status; a 2xx
     * body is read through {@link Request#handleResponseBody}.
     */
    NetworkResponse performRequest(Request<?> request, int timeoutMs) throws IOException, AuthFailureError;
}
