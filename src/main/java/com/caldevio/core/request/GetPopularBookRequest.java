/*
 * Fetches one page of popular books, with the page number and size put into the URL by
 * UrlAPI.bulidGetPopularBookUrl, and parses the JSON array into PopularBookVO items.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.PopularBookVO;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetPopularBookRequest extends BaseRequest<List<PopularBookVO>> {

	public GetPopularBookRequest(Listener<List<PopularBookVO>> listener,int pageNumber,int pageSize) {
		super(Method.GET, UrlAPI.bulidGetPopularBookUrl(pageNumber, pageSize), listener);
	}

	@Override
	protected List<PopularBookVO> parseJson(String json) {
		// Null when Gson throws; an empty array gives an empty list.
		List<PopularBookVO> list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<PopularBookVO>>() {
			}.getType());
		} catch (Exception e) {
		}
		return list;
	}

}
