/*
 * Fetches the category list from a fixed UrlAPI address and reads the JSON array straight into
 * Category objects with Gson.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.Category;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetCategoryListRequest extends BaseRequest<List<Category>> {

	public GetCategoryListRequest(Listener<List<Category>> listener) {
		super(Method.GET, UrlAPI.CATEGORY_GET_LIST, listener);
	}

	@Override
	protected List<Category> parseJson(String json) {
		// Starts as null, so a body that Gson rejects makes the method return null.
		List<Category> result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, new TypeToken<List<Category>>() {
			}.getType());
		} catch (Exception e) {

		}
		return result;
	}

}
