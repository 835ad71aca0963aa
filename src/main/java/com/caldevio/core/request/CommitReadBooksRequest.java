/*
 * Uploads a batch of read-book tracking entries as one form field holding a JSON array. The
 * server's `data` is not used: `parseJson` returns null, so callers learn only whether the upload
 * succeeded.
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

public class CommitReadBooksRequest extends BaseRequest<Void>{
    /**
     * The list is kept by reference and serialized only when Volley asks for the parameters, so
     * later changes to it before sending are included.
     */
    final List<TrackingHelper.ReadingBooksInfo> infoList;

    public CommitReadBooksRequest(Listener<Void> listener,List<TrackingHelper.ReadingBooksInfo> infoList) {
        super(Method.POST, UrlAPI.READING_COMMIT_READ_BOOKS, listener);
        this.infoList = infoList;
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
        Gson gson = new Gson();
        Map<String, String> map = null;
        if(infoList!=null&&infoList.size()>0){
            map = new HashMap<String, String>();
            // Gson writes the list as a JSON array of objects, with one entry per tracking
            // element, in list order.
            String trackedUserDataPointsJson = gson.toJson(infoList).toString();
            map.put("readBooks", trackedUserDataPointsJson);
        }else{
            // An empty or null list sends the inherited parameters instead of a `readBooks` field.
            map = super.getParams();
        }
        return map;

    }
}
