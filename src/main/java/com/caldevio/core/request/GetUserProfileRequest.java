package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.UserProfile;
import com.caldevio.core.service.UrlAPI;

public class GetUserProfileRequest extends BaseRequest<UserProfile> {

	public GetUserProfileRequest(Listener<UserProfile> listener) {
		super(Method.GET, UrlAPI.user_getUserInfo, listener);
	}

	@Override
	protected UserProfile parseJson(String json) {
		UserProfile result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, new TypeToken<UserProfile>() {
			}.getType());
		} catch (Exception e) {

		}
		return result;
	}

}
