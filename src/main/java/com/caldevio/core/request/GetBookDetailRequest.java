/*
 * Fetches one book's details by id with a GET request, maps the `data` JSON to `BookDetailInfo`
 * with Gson, and then sets the requested id on the result.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.service.UrlAPI;

public class GetBookDetailRequest extends BaseRequest<BookDetailInfo> {
    int bookId;
    public GetBookDetailRequest(int bookId, Listener<BookDetailInfo> listener) {
        super(Method.GET, UrlAPI.buildGetBookDetailUrl(bookId), listener);
        this.bookId = bookId;
    }

    @Override
    protected BookDetailInfo parseJson(String json) {
        BookDetailInfo mBook = null;
        try {
            Gson gson = new Gson();
            mBook = gson.fromJson(json, new TypeToken<BookDetailInfo>(){}.getType());
            if (mBook != null) {
                mBook.setBookId(bookId);
            }
        } catch (Exception e) {
            mBook = null;
        }
        return mBook;
    }
}
