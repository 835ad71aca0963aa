/*
 * Sends a GET request to check an SMS code for a phone number and purpose, and returns the
 * server's boolean verdict. It also turns on cookie extraction, so a successful check stores the
 * cookie that `Set-Cookie` returns.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.service.UrlAPI;

public class CheckSmsCodeRequest extends BaseRequest<Boolean>{


    public CheckSmsCodeRequest(Listener<Boolean> listener, String phone, String intent, String code) {
        super(Method.GET, UrlAPI.buildCheckSmsCode(phone,intent,code), listener);

    }

    /**
     * Forces login mode, so the base class's success path reads the `Set-Cookie` headers instead
     * of passing on an empty cookie.
     */
    @Override
    protected String parseCookieFromResponse(NetworkResponse response, boolean isLogin) {
        return super.parseCookieFromResponse(response, true);
    }

    @Override
    protected Boolean parseJson(String json) {
        Boolean b = null;
        try {
            Gson gson = new Gson();
            b = gson.fromJson(json, new TypeToken<Boolean>(){}.getType());
        } catch (Exception e) {

        }
        return b;
    }
}
