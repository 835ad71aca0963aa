package com.caldevio.kada.jsbridge;

/**
 * Builds the JS that answers a bridge call and hands it to the WebView (IRespone.handle, which
 * JsBridgeWebView runs as loadUrl). The callbackId the page passed to callHandler names a global
 * JS function; it is called with the result as a string, and skipped if the page has no such
 * function.
 */
public class ResponeUtil {

    public static void callbackJs(IRespone respone, String callbackId, String result) {
        if (respone == null || callbackId == null || callbackId.length() == 0) {
            return;
        }
        String js = "javascript:(function(){var f=window['" + escape(callbackId) + "'];"
                + "if(typeof f==='function'){f('" + escape(result == null ? "" : result) + "');}})()";
        respone.handle(js);
    }

    /**
     * Escapes a value for a single-quoted JS string literal.
     */
    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3c"); break;
                case '%': sb.append("\\x25"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
