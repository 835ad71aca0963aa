/*
 * Fetches story categories from the fixed STORY_GET_CATEGORYLIST address and parses them into the
 * same Category type that GetCategoryListRequest uses.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.Category;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetStoryCategoryListRequest extends BaseRequest<List<Category>> {

	public GetStoryCategoryListRequest(Listener<List<Category>> listener) {
		super(Method.GET, UrlAPI.STORY_GET_CATEGORYLIST, listener);
	}

	@Override
	protected List<Category> parseJson(String json) {
		// Null is returned when Gson throws or the body is empty.
		List<Category> list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<Category>>() {
			}.getType());
		} catch (Exception e) {

		}
		return list;
	}
}
