// Small replacement of the extended Volley fork the app was built on: URL-encodes a query value.
package com.android.volley.toolbox.multipart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncodingHelper {

    /** form-urlencodes content in the given charset (a space becomes '+'). */
    public static String encode(String content, String encoding) {
        try {
            return URLEncoder.encode(content, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
