/*
 * Resets a password with a GET request. The URL is built from the user name as given and the
 * password URL-encoded as UTF-8, and parseJson discards the response body.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.android.volley.toolbox.multipart.UrlEncodingHelper;
import com.caldevio.core.service.UrlAPI;

public class ResetPasswordRequest extends BaseRequest<Void>{
    
    public ResetPasswordRequest(Listener<Void> listener, String userName, String password){
        super(Request.Method.GET, UrlAPI.buildResetPassword(userName,UrlEncodingHelper.encode(password, "UTF-8")), listener);
    }

    @Override
    protected Void parseJson(String text) {
        return null;
    }
}
