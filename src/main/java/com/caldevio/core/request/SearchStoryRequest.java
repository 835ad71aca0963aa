/*
 * Runs a paged keyword search for stories as a GET request, using UrlAPI's story-search URL, and
 * maps the JSON reply onto a SearchStoryVO with Gson.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.SearchStoryVO;
import com.caldevio.core.service.UrlAPI;

import java.lang.reflect.Type;

public class SearchStoryRequest extends BaseRequest<SearchStoryVO> {

    public SearchStoryRequest(Listener<SearchStoryVO> listener, String keyword, int page, int size) {
        super(Request.Method.GET, UrlAPI.buildSearchStoryListByKeyWordsUrl(keyword,page, size), listener);
    }

    
    @Override
    protected SearchStoryVO parseJson(String text) {
        SearchStoryVO result = null;
        try {
            Gson gson = new Gson();
            // Any exception from Gson is silently caught. Unparseable text therefore yields null
            // rather than an error, and so does JSON that does not fit SearchStoryVO's structure.
            Type type = new TypeToken<SearchStoryVO>() {
            }.getType();
            result = gson.fromJson(text, type);
        } catch (Exception e) {

        }
        return result;
    }

}
