/*
 * Base for multipart POST requests to the service. Every request sends the stored session cookie
 * as a header, and every response is read as a JSON envelope with `code`, `msg` and `data`. On
 * success the `data` value is handed to the subclass's `parseJson`; a failure code, a bad body or
 * an empty body becomes a `VolleyError`. Subclasses only supply `parseJson`.
 */
package com.caldevio.core.request;

import android.text.TextUtils;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.MultiPartRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.ErrorDefs;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseMultipartRequest<T> extends MultiPartRequest<T> {
    public static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Evaluates to "multipart/form-data; charset=utf-8".
     */
    public  static final String Multipart_PROTOCOL_CONTENT_TYPE =
            String.format("multipart/form-data; charset=%s",
                    PROTOCOL_CHARSET);
    /**
     * Reused on every call to `getHeaders`; `put` replaces the previous `Cookie` value each time.
     */
    private Map<String,String> requestHeader = new HashMap<String, String>(1);

    public BaseMultipartRequest(String url, Listener<T> listener) {
        super(Method.POST, url, listener);

    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // When no cookie is stored, an empty Cookie header is sent instead of leaving the header
        // out.
        String ck = AuthService.getInstance().getCookieFromResponse();

        requestHeader.put("Cookie", ck==null?"":ck);
        return requestHeader;
    }
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
            // Decodes with the charset named in the response headers. If that charset is
            // unsupported, `parsed` stays null and the empty-body branch below reports the error.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        VolleyError error = null;
        if (!TextUtils.isEmpty(parsed)) {
            try {
                JSONObject object = new JSONObject(parsed);
                int code = object.getInt("code");
                if (code == ErrorDefs.S_OK) {
                    Object dataJson = null;
                    try {
                        // A missing `data` key is swallowed, so success then delivers a null
                        // result.
                        dataJson = object.get("data");
                    } catch (Exception e) {
                    }
                    T json = null;
                    if (dataJson != null) {
                        // Objects and arrays are turned back into JSON text and strings pass
                        // through as is. Other `data` types, such as numbers or booleans, leave
                        // the result null.
                        if (dataJson instanceof JSONObject || dataJson instanceof JSONArray) {
                            json = parseJson(dataJson.toString());
                        } else if (dataJson instanceof String) {
                            json = parseJson((String) dataJson);
                        }
                    }
                    // Passing null as the cache entry means nothing from this response is cached.
                    return Response.success(json, null);
                } else {
                    String message = object.getString("msg");
                    if (message == null) {
                        message = "";
                    }
                    error = new VolleyError(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new VolleyError(e.toString());
            }
        } else {
            error = new VolleyError("服务器异常");
        }
            return Response.error(error);
    }
    /**
     * Receives the `data` value as text; whatever it returns, including null, is delivered as the
     * success result.
     */
    protected abstract T parseJson(String json);

}
