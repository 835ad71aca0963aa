/*
 * Fetches one book collection by id with a GET request and maps the response's `data` JSON onto
 * `BookCollectionVO` with Gson.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.BookCollectionVO;
import com.caldevio.core.service.UrlAPI;

public class GetBookCollectItemRequest extends BaseRequest<BookCollectionVO> {
    int collectionId;
    public GetBookCollectItemRequest(int id, Listener<BookCollectionVO> listener) {
        super(Method.GET, UrlAPI.buildGetBookCollectionItemById(id), listener);
        collectionId = id;

    }

    @Override
    protected BookCollectionVO parseJson(String json) {
        BookCollectionVO data = null;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(json, new TypeToken<BookCollectionVO>(){}.getType());
        } catch (Exception e) {

        }
        return data;
    }
}
