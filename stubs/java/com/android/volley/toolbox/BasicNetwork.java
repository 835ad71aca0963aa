// Small replacement of the extended Volley fork the app was built on: runs a request on an HttpStack with retries.
package com.android.volley.toolbox;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A timed-out attempt is retried as the request's retry policy allows; any other I/O failure
 * or a non-2xx status fails the request (the status is the error's code).
 */
public class BasicNetwork implements Network {
    private final HttpStack mHttpStack;

    public BasicNetwork(HttpStack httpStack) {
        mHttpStack = httpStack;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        DefaultRetryPolicy policy = request.getRetryPolicy();
        while (true) {
            NetworkResponse response;
            try {
                response = mHttpStack.performRequest(request, policy.getCurrentTimeout());
            } catch (InterruptedIOException e) {
                // java.net.SocketTimeoutException and the HttpClient connect timeout.
                policy.retry(new VolleyError("timeout: " + request.getUrl()));
                continue;
            } catch (IOException e) {
                throw new VolleyError(String.valueOf(e));
            }
            if (response.statusCode < 200 || response.statusCode > 299) {
                throw new VolleyError("HTTP " + response.statusCode + ": " + request.getUrl(), response.statusCode);
            }
            return response;
        }
    }
}
