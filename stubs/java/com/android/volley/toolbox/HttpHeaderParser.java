// Small replacement of the extended Volley fork the app was built on: reads the charset of a response.
package com.android.volley.toolbox;

import java.util.Map;

public class HttpHeaderParser {

    /** The charset parameter of Content-Type, or UTF-8 (the app's protocol charset) when absent. */
    public static String parseCharset(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() == null || e.getValue() == null || !e.getKey().equalsIgnoreCase("Content-Type")) {
                    continue;
                }
                for (String param : e.getValue().split(";")) {
                    String[] pair = param.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                        return pair[1].trim().replace("\"", "");
                    }
                }
            }
        }
        return "UTF-8";
    }
}
