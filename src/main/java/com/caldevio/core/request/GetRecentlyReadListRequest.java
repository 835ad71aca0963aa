/*
 * Fetches one page of the recently read list, with the page number and size built into the URL,
 * and parses the JSON array into ReadingHistoryInfo objects.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.ReadingHistoryInfo;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetRecentlyReadListRequest extends BaseRequest<List<ReadingHistoryInfo>> {

	public GetRecentlyReadListRequest(Listener<List<ReadingHistoryInfo>> listener, int pagingNumber, int pagingSize) {
		super(Method.GET, UrlAPI.buildGetRecentlyReadListUrl(pagingNumber, pagingSize), listener);
	}

	@Override
	protected List<ReadingHistoryInfo> parseJson(String json) {
		// Left null if Gson throws, so the caller gets null rather than an empty page.
		List<ReadingHistoryInfo> list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<ReadingHistoryInfo>>() {
			}.getType());
		} catch (Exception e) {
		}
		return list;
	}

}
