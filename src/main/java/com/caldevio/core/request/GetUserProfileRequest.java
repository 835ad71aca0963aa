/*
 * Fetches user info from UrlAPI.user_getUserInfo and parses the body as the nested
 * UserDetail.UserInfo type alone, not as a full UserDetail.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.UserDetail.UserInfo;
import com.caldevio.core.service.UrlAPI;

public class GetUserProfileRequest extends BaseRequest<UserInfo> {

	public GetUserProfileRequest(Listener<UserInfo> listener) {
		super(Method.GET, UrlAPI.user_getUserInfo, listener);
	}

	@Override
	protected UserInfo parseJson(String json) {
		// Null on any Gson exception or on an empty body.
		UserInfo result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, new TypeToken<UserInfo>() {
			}.getType());
		} catch (Exception e) {

		}
		return result;
	}

}
