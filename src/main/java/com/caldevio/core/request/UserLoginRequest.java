/*
 * Logs a user in with a GET request whose URL carries the user name and the UTF-8 URL-encoded
 * password. parseJson yields null.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.multipart.UrlEncodingHelper;
import com.caldevio.core.service.UrlAPI;

public class UserLoginRequest extends BaseRequest<String>{
    
    public UserLoginRequest(Listener<String> listener, String userName, String password){
        super(Request.Method.GET, UrlAPI.buildUserLogin(userName,UrlEncodingHelper.encode(password, "UTF-8")), listener);
    }
    
    /**
     * Passes true as the flag whatever the caller supplies, so the base class's cookie parsing
     * always runs in its login mode for this response.
     */
    @Override
    protected String parseCookieFromResponse(NetworkResponse networkResponse,boolean isLoginDo) {
        return super.parseCookieFromResponse(networkResponse, true);
    }

    @Override
    protected String parseJson(String text) {
        return null;
    }
}
