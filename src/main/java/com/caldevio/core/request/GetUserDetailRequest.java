/*
 * Fetches user detail from a fixed UrlAPI address and parses the JSON object into UserDetail,
 * returning null when Gson fails.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.UserDetail;
import com.caldevio.core.service.UrlAPI;

public class GetUserDetailRequest extends BaseRequest<UserDetail> {

	public GetUserDetailRequest(Listener<UserDetail> listener) {
		super(Method.GET, UrlAPI.user_getUserDetail, listener);
	}

	@Override
	protected UserDetail parseJson(String json) {
		// An empty or JSON null body also gives null.
		UserDetail result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, new TypeToken<UserDetail>() {
			}.getType());
		} catch (Exception e) {

		}
		return result;
	}

}
