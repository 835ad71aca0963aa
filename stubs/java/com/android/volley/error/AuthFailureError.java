// Small replacement of the extended Volley fork the app was built on: thrown while building headers or params.
package com.android.volley.error;

public class AuthFailureError extends VolleyError {
    public AuthFailureError(String message) {
        super(message);
    }
}
