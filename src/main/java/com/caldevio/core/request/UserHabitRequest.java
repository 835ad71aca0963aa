/*
 * Sends tracked user-habit records in a POST request with a form-encoded body. The whole list is
 * serialized to JSON and sent under one habits field, and the response is ignored.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.error.AuthFailureError;
import com.google.gson.Gson;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.core.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserHabitRequest extends BaseRequest<Void> {
    
    /**
     * May be null or empty, in which case getParams falls back to the superclass parameters and no
     * habits field is sent.
     */
    final List<TrackingHelper.UserHabitInfo> infoList;
    
    public UserHabitRequest(Listener<Void> listener, List<TrackingHelper.UserHabitInfo> userHabitList) {
        super(Method.POST, UrlAPI.HABIT_COMMIT_USER_HABIT, listener);
        this.infoList = userHabitList;
    }
    
    @Override
    protected Void parseJson(String text) {
        return null;
    }
    
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
    
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Gson gson = new Gson();
        Map<String, String> params;
        // For example, a list of two UserHabitInfo entries becomes the single pair
        // habits=[{...},{...}], a JSON array as Gson produces it.
        if (this.infoList != null && this.infoList.size() > 0) {
            params = new HashMap<String, String>();
            String result = gson.toJson(this.infoList);
            String input = result.toString();
            params.put("habits", input);
        } else {
            params = super.getParams();
        }
        return params;
    }
}
