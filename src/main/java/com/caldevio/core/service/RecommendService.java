/*
 * Fetches the recommendation list from the server, hands it to the caller's callback, and caches
 * it as recommend.dat under the main cache path. Cached lists, including a separate
 * listen-recommendation file, are read back with FileUtils.loadFromFile. The path helpers return
 * an empty string when no main cache path is set.
 */
package com.caldevio.core.service;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.request.GetRecommendListRequest;
import com.caldevio.utils.FileUtils;

import java.io.File;
import java.util.List;

public class RecommendService {

    public static final String TAG = HonorService.class.getName();

    public static final String RECOMMEND_LIST_CACHE_FILE_NAME = "recommend.dat";
    public static final String LISTEN_RECOMMEND_LIST_CACHE_FILE_NAME = "listen_recommend.dat";


    /**
     * Example: a main cache path of "/data/c" gives "/data/c/recommend.dat"; an empty main path
     * gives "" rather than a bare file name.
     */
    public static String recommendCacheFile()
    {
        String mainCachePath = KaDaApplication.getMainCachePath();
        if (mainCachePath.length()>0)
        {
            return mainCachePath + File.separator+RECOMMEND_LIST_CACHE_FILE_NAME;
        }

        return "";
    }

    public static String recommendListenCacheFile()
    {
        String mainCachePath = KaDaApplication.getMainCachePath();
        if (mainCachePath.length()>0)
        {
            return mainCachePath + File.separator+LISTEN_RECOMMEND_LIST_CACHE_FILE_NAME;
        }

        return "";
    }

    /**
     * The response is cached only when a callback was given, because both steps sit under the same
     * null check. Errors report an empty message. The queued request is returned to the caller.
     */
    public static GetRecommendListRequest getRecommendList(final ApiCallback<List<RecommendVO>> callback)
    {
        GetRecommendListRequest request = new GetRecommendListRequest(new Listener<List<RecommendVO>>() {
            @Override
            public void onResponse(List<RecommendVO> response) {
                if (callback != null) {
                    callback.onDataReceived(response);
                    FileUtils.saveToFile(response, recommendCacheFile());
                }

            }
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onException("");
                }
            }
        });

        KaDaApplication.getInstance().addToRequestQueue(request);

        return request;

    }

    /**
     * Returns null when the file is missing or the load gives null.
     */
    public static List<RecommendVO> loadFromCache()
    {
        if (FileUtils.fileExist(recommendCacheFile()))
        {
            List<RecommendVO> recommendList = FileUtils.loadFromFile(recommendCacheFile(), new TypeToken<List<RecommendVO>>() {
            });

            if (recommendList != null)
            {
                return recommendList;
            }
        }

        return null;
    }


    /**
     * 获取听故事推荐列表的缓存数据
     */
    public static List<RecommendVO> loadListenBannerFromCache()
    {
        if (FileUtils.fileExist(recommendListenCacheFile()))
        {
            List<RecommendVO> recommendList = FileUtils.loadFromFile(recommendListenCacheFile(), new TypeToken<List<RecommendVO>>() {
            });
            return recommendList;
        }
        return null;
    }

}
