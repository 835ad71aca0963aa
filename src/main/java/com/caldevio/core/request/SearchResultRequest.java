/*
 * Builds the same keyword, page and size search URL as SearchBookRequest and parses the response
 * into a SearchResultVO with Gson in the same way.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.SearchResultVO;
import com.caldevio.core.service.UrlAPI;

import java.lang.reflect.Type;

public class SearchResultRequest extends BaseRequest<SearchResultVO> {

    public SearchResultRequest(Listener<SearchResultVO> listener, String keyword, int page, int size) {
        super(
                Request.Method.GET,
                UrlAPI.buildGetSearchListByKeyWordsUrl(keyword,page, size), listener);
    }

    @Override
    protected SearchResultVO parseJson(String text) {
        SearchResultVO result = null;
        try {
            Gson gson = new Gson();
            // Gson takes its target type from this TypeToken. A parse failure is swallowed and
            // leaves result null, so callers must handle a null search result.
            Type type = new TypeToken<SearchResultVO>() {
            }.getType();
            result = gson.fromJson(text, type);
        } catch (Exception e) {

        }
        return result;
    }
}
