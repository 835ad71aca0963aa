/*
 * Base for the app's JSON API requests built on Volley. The constructor turns off caching and sets
 * a single retry with a long timeout. `getHeaders` adds the session cookie and a device-info
 * header to each request. `parseNetworkResponse` unwraps the `{code, msg, data}` envelope: on
 * success it passes `data` to the subclass's `parseJson`, on an auth failure it posts
 * `AuthTokenExpiredEvent` to EventBus, and on other codes it builds an error message.
 * `parseCookieFromResponse` extracts cookies only when called in login mode, which subclasses turn
 * on by overriding it.
 */
package com.caldevio.core.request;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caldevio.KaDaApplication;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.ErrorDefs;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseRequest<T> extends Request<T>{
    public static final String PROTOCOL_CHARSET = "UTF-8";
    public  static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    public  static final String PROTOCOL_CONTENT_TYPE_POST =
            "application/x-www-form-urlencoded";
    /**
     * Cleared and rebuilt on each `getHeaders` call, so no header is carried over from a previous
     * call.
     */
    protected Map<String,String> requestHeader = new HashMap<String, String>(1);
    private static final String UA = "User-Agent";
    private Listener<T> mListener;
    public BaseRequest(int method, String url, Listener<T> listener) {
        super(method,url, listener);
        setShouldCache(false);
        // Kept so that `cancel` can drop it.
        mListener = listener;
        // 超时 30 分钟
        setRetryPolicy(new DefaultRetryPolicy(30 * 60 * 1000, 1, 1));
    }
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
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
                    // Runs on every success. With `isLogin` false no header is read and an empty
                    // cookie is passed on, unless a subclass overrides this method.
                    parseCookieFromResponse(response, false);
                    Object dataJson = null;
                    try {
                        dataJson = object.get("data");
                    } catch (Exception e) {
                    }
                    T json = null;
                    if (dataJson != null) {
                        // Objects and arrays become JSON text and strings pass through as is.
                        // Booleans become "true" or "false", so a subclass can parse a bare flag.
                        // Numbers and other types leave the result null.
                        if (dataJson instanceof JSONObject || dataJson instanceof JSONArray) {
                            json = parseJson(dataJson.toString());
                        } else if (dataJson instanceof String) {
                            json = parseJson((String) dataJson);
                        } else if (dataJson instanceof Boolean) {
                            json = parseJson(String.valueOf(dataJson));
                        }
                    }
                    return Response.success(json, null);
                } else if (code == ErrorDefs.E_AUTH_FAILED) {
                    getUrl();
                    EventBus.getDefault().post(new AuthService.AuthTokenExpiredEvent());
                    object.getString("msg");
                    error = new VolleyError("需要重新授权，请重试");
                } else {
                    String message = object.getString("msg");
                    // `getString` on a missing `data` key throws, which leads to the generic error
                    // below. A JSON null reads as the text "null", so that text is treated as
                    // absent.
                    String data = object.getString("data");
                    if (data != null && data.length() > 0 && !data.equalsIgnoreCase("null")) {
                        // A non-empty `data` text takes priority over `msg` as the error message,
                        // and the server code goes into the error either way.
                        error = new VolleyError(data, code);
                    } else {
                        if (message == null) {
                            message = "";
                        }
                        error = new VolleyError(message, code);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new VolleyError("服务器异常");
            }
        } else {
            error = new VolleyError("服务器异常");
        }
        return Response.error(error);
    }
    protected abstract T parseJson(String json);

    /**
     * Nulls the listener after Volley's own cancel, so the request stops holding a reference to
     * the caller.
     */
    @Override
    public void cancel() {
        super.cancel();
        mListener = null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String ck = AuthService.getInstance().getCookieFromResponse();
        requestHeader.clear();
        requestHeader.put("Cookie", ck==null?"":ck);
        // Device info header in the form `DT=<model>;SV=<Android release>;AV=<app version>`.
        requestHeader.put("RDI","DT="+ Build.MODEL+";SV="+ Build.VERSION.RELEASE+";AV="+KaDaApplication.APP_VERSION);
        return requestHeader;
    }

    /**
     * Always returns null, whatever encoding is passed.
     */
    protected byte[] encodeParameters(String paramsEncoding) {
        return null;
    }
    /**
     * In login mode, each `Set-Cookie` header's text, such as "Set-Cookie: a=b; Path=/", is
     * matched up to its first ';' to give "Set-Cookie: a=b;". Cutting the first 11 characters and
     * the final ';' leaves " a=b", and several cookies are joined with ';'. When `orgHeaders` is
     * null, only the first match in the header map's text, such as "Set-Cookie=a=b;", is used,
     * giving "a=b". Outside login mode the cookie stays empty. The result is always passed to
     * `setResponseCookie` and also returned.
     */
    protected String parseCookieFromResponse(NetworkResponse response, boolean isLogin) {
        String cookie = "";
            if(isLogin){
                Header[] headers = response.orgHeaders;
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if (headers[i].getName().compareToIgnoreCase("Set-Cookie") == 0) {
                            String s = headers[i].toString();
                            Pattern pattern = Pattern.compile("Set-Cookie.*?;");
                            Matcher m = pattern.matcher(s);
                            if (m.find()) {
                                s = m.group();
                                s = s.substring(11, s.length() - 1);
                                if (cookie.length() > 0) {
                                    cookie += ";";
                                }
                                cookie += s;
                            }

                        }
                    }
                } else {
                    String mHeader = response.headers.toString();
                    Pattern pattern = Pattern.compile("Set-Cookie.*?;");
                    Matcher m = pattern.matcher(mHeader);
                    if (m.find()) {
                        cookie = m.group();
                        cookie = cookie.substring(11, cookie.length() - 1);
                    }
                }
            }
        setResponseCookie(cookie);
        return cookie;
    }

    @Override
    public String getBodyContentType() {
        return getMethod() == Method.POST ? PROTOCOL_CONTENT_TYPE_POST: PROTOCOL_CONTENT_TYPE;
    }


}
