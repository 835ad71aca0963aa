package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.error.AuthFailureError;
import com.caldevio.core.service.UrlAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes one profile field: the form field is named after it (nick, gender, birthday, headUrl)
 * and carries the new value. The response data is ignored.
 */
public class UpdateUserInfoRequest extends BaseRequest<Void> {

    final String fieldName;
    final String value;

    public UpdateUserInfoRequest(Listener<Void> listener, String fieldName, String value) {
        super(Method.POST, UrlAPI.user_updateUserInfo, listener);
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    protected Void parseJson(String json) {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE_POST;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        map.put(fieldName, value != null ? value : "");
        return map;
    }
}
