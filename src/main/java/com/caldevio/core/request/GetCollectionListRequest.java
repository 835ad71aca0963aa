/*
 * Fetches several story collections in one GET, with the ids passed as a single string to
 * UrlAPI.buildGetCollection, and parses the JSON array into StoryVO.Collection items.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetCollectionListRequest extends BaseRequest<List<StoryVO.Collection>> {

	public GetCollectionListRequest(String collectionIds, Listener<List<StoryVO.Collection>> listener) {
		super(Method.GET, UrlAPI.buildGetCollection(collectionIds), listener);
	}

	@Override
	protected List<StoryVO.Collection> parseJson(String json) {
		List<StoryVO.Collection> list = null;
		try {
			Gson gson = new Gson();
			// The TypeToken keeps the generic element type; without it, erasure would lose that
			// type and Gson would fill the list with maps.
			list = gson.fromJson(json, new TypeToken<List<StoryVO.Collection>>() {
			}.getType());
		} catch (Exception e) {
		}
		return list;
	}
}
