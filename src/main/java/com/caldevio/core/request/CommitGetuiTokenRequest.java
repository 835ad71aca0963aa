/*
 * Posts a device token to the push-token endpoint as one form field. The response body is ignored:
 * `parseJson` always returns null, so only the success or error outcome matters.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.error.AuthFailureError;
import com.google.gson.Gson;
import com.caldevio.core.service.UrlAPI;

import java.util.HashMap;
import java.util.Map;

public class CommitGetuiTokenRequest extends BaseRequest<Void>{


    /**
     * Device token to send; it may be null or empty, in which case no `deviceToken` field is
     * built.
     */
    String token;
    public CommitGetuiTokenRequest(Listener<Void> listener,String deviceToken) {
        super(Method.POST, UrlAPI.GETUI_TOKEN_POST, listener);
        token = deviceToken;
    }

    @Override
    protected Void parseJson(String json) {
        return null;
    }

    /**
     * Forces form encoding. This repeats what the base class already picks for POST, but keeps it
     * fixed whatever the method.
     */
    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE_POST;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Gson gson = new Gson();
        Map<String, String> map = null;
        if(token!=null&&token.length()>0){
            map = new HashMap<String, String>();
            // `Gson.toJson` on a string gives a JSON string literal, so the token abc is sent with
            // its quotes as "abc".
            String json = gson.toJson(token).toString();
            map.put("deviceToken", json);
        }else{
            // A null or empty token falls back to the inherited parameters instead of sending an
            // empty field.
            map = super.getParams();
        }
        return map;

    }
}
