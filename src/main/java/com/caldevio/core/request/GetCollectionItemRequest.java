/*
 * Loads a single story collection with a GET to the URL that UrlAPI builds from the given id, and
 * reads the JSON object into a StoryCollectionVO.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.StoryCollectionVO;
import com.caldevio.core.service.UrlAPI;

public class GetCollectionItemRequest extends BaseRequest<StoryCollectionVO> {

	int collectionId;

	public GetCollectionItemRequest(int id, Listener<StoryCollectionVO> listener) {
		super(Method.GET, UrlAPI.buildGetCollectionItemById(id), listener);
		collectionId = id;
	}

	@Override
	protected StoryCollectionVO parseJson(String json) {
		// Malformed JSON, an empty body or a JSON null body leaves vo as null, and that null is
		// returned.
		StoryCollectionVO vo = null;
		try {
			Gson gson = new Gson();
			vo = gson.fromJson(json, new TypeToken<StoryCollectionVO>() {
			}.getType());
		} catch (Exception e) {
		}
		return vo;
	}

}
