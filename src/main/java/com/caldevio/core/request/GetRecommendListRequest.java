/*
 * Fetches a recommendation list and parses the JSON array into RecommendVO items. One constructor
 * uses a fixed address; the other builds the URL from a kind value.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetRecommendListRequest extends BaseRequest<List<RecommendVO>> {

	public GetRecommendListRequest(Listener<List<RecommendVO>> listener) {
		super(Method.GET, UrlAPI.RECOMMEND_GET_RECOMMEND_LIST, listener);
	}

	/**
	 * The kind value only changes the URL; parsing is the same for both constructors.
	 */
	public GetRecommendListRequest(Listener<List<RecommendVO>> listener, int kind) {
		super(Method.GET, UrlAPI.buildGetRecommendList(kind), listener);
	}

	@Override
	protected List<RecommendVO> parseJson(String json) {
		List<RecommendVO> list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<RecommendVO>>() {
			}.getType());
		} catch (Exception e) {

		}
		return list;
	}

}
