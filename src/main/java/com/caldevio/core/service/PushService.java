/*
 * Fetches push details from a URL, stores them as JSON in push.dat under the push cache path, and
 * reads them back later. A successful fetch saves first and only then posts PushAnimationEvent, so
 * a subscriber that calls loadPushDetail() on that event finds the new data already on disk.
 */
package com.caldevio.core.service;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.PushVO;
import com.caldevio.core.request.GetPushDetailRequest;
import com.caldevio.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;

public class PushService extends BaseService {

    /**
     * A null response or an error saves nothing and posts no event. Errors only go to the
     * listener's default handling.
     */
    public static void loadPushDetail(String pushUrl) {

        GetPushDetailRequest request = new GetPushDetailRequest(pushUrl, new Listener<PushVO>() {

            @Override
            public void onResponse(PushVO response) {

                if (response != null) {
                    savePushDetailToLocal(response);

                    EventBus.getDefault().post(new PushAnimationEvent());
                }
            }


            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }

        });
        KaDaApplication.getInstance().getRequestQueue().add(request);
    }

    public static void savePushDetailToLocal(PushVO vo)
    {
        Gson gson = new Gson();
        Type listType = new TypeToken<PushVO>() {}.getType();
        String json= gson.toJson(vo,listType);
        if (json.length()>0)
        {
            String filePath = catePushFilePath();
            FileUtils.saveStringToFile(json, filePath);
        }
    }

    /**
     * Builds the same push.dat path as catePushFilePath, but first checks that the push cache path
     * is non-empty. Returns null when that path is empty or the file yields no text.
     */
    public static PushVO loadPushDetail()
    {
        String filePath = KaDaApplication.getPushCachePath();

        if (filePath.length()>0)
        {
            filePath = filePath + File.separator + "push.dat";

            String json= FileUtils.readStringFromFile(filePath);

            if (json!=null && json.length()>0)
            {
                Gson gson = new Gson();
                Type listType = new TypeToken<PushVO>() {}.getType();
                PushVO vo = gson.fromJson(json, listType);
                return vo;
            }
        }
        return null;
    }


    public static String catePushFilePath() {
        return KaDaApplication.getPushCachePath() + File.separator + "push.dat";
    }

    public static class PushAnimationEvent {

    }

}
