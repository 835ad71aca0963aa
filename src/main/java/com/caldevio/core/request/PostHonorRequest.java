/*
 * Sends a POST to UrlAPI.HONOR_POST_HONOR. Its body is the form map from getParams, sent with the
 * PROTOCOL_CONTENT_TYPE_POST content type. parseJson returns null whatever the server answers, so
 * the listener gets no data.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.error.AuthFailureError;
import com.caldevio.core.service.UrlAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a medal granted on this device as form fields medalId and receiveTime (empty: now). The
 * response data is ignored.
 */
public class PostHonorRequest extends BaseRequest<Void> {

    final int medalId;
    final String receiveTime;

    public PostHonorRequest(Listener<Void> listener, int medalId, String receiveTime) {
        super(Method.POST, UrlAPI.HONOR_POST_HONOR, listener);
        this.medalId = medalId;
        this.receiveTime = receiveTime;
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
        map.put("medalId", String.valueOf(medalId));
        // A null receiveTime is sent as an empty value rather than left out, so the field is
        // always in the form.
        map.put("receiveTime", receiveTime != null ? receiveTime : "");
        return map;
    }
}
