/*
 * Requests the book list for one source id and maps the returned JSON array of BookVO into
 * BookInfo. It returns null if the body cannot be read as that array.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.BookVO;
import com.caldevio.core.service.UrlAPI;

import java.util.ArrayList;
import java.util.List;

public class GetBookListRequest extends BaseRequest<List<BookInfo>> {

	public GetBookListRequest(Listener<List<BookInfo>> listener, int sourceId) {
		super(Method.GET, UrlAPI.buildGetBookListUrl(sourceId), listener);
	}

	@Override
	protected List<BookInfo> parseJson(String json) {
		try {
			Gson gson = new Gson();
			List<BookVO> list = gson.fromJson(json, new TypeToken<List<BookVO>>() {
			}.getType());
			List<BookInfo> result = new ArrayList<BookInfo>();
			// An empty JSON array gives an empty list, not null; only an exception during parsing
			// or conversion gives null.
			for (BookVO vo : list) {
				result.add(BookInfo.createInfoByBook(vo));
			}
			return result;
		} catch (Exception e) {

		}
		return null;
	}

}
