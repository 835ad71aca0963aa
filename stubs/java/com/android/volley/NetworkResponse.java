// Small replacement of the extended Volley fork the app was built on: a raw HTTP response.
package com.android.volley;

import java.util.Map;

import org.apache.http.Header;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    /** Header name to value (case-insensitive); a repeated header keeps its last value. */
    public final Map<String, String> headers;
    /** Every header line in arrival order, each Set-Cookie kept separately. */
    public final Header[] orgHeaders;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, Header[] orgHeaders) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.orgHeaders = orgHeaders;
    }
}
