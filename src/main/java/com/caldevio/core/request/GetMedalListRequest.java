/*
 * Fetches the medal list from a fixed UrlAPI address and parses the JSON array into MedalInfo
 * objects. It returns null when Gson cannot read the body.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.MedalInfo;
import com.caldevio.core.service.UrlAPI;

import java.util.List;

public class GetMedalListRequest extends BaseRequest<List<MedalInfo>> {

	public GetMedalListRequest(Listener<List<MedalInfo>> listener) {
		super(Method.GET, UrlAPI.HONOR_GET_MEDAL_LIST, listener);
	}

	@Override
	protected List<MedalInfo> parseJson(String json) {
		// A JSON null or empty body also gives null, because Gson returns null for both.
		List<MedalInfo> list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<MedalInfo>>() {
			}.getType());
		} catch (Exception e) {
		}
		return list;
	}

}
