// Small replacement of the extended Volley fork the app was built on: the error a request reports.
package com.android.volley.error;

/**
 * A failed request. The code is the server's envelope code or the HTTP status; 0 when neither
 * applies (network failure, unreadable response).
 */
public class VolleyError extends Exception {
    private final int mCode;

    public VolleyError(String message) {
        this(message, 0);
    }

    public VolleyError(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
