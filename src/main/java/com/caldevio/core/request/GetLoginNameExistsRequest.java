/*
 * Asks the server whether a login name is already taken; the body is read as a bare JSON boolean.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.service.UrlAPI;

public class GetLoginNameExistsRequest extends BaseRequest<Boolean> {

	public GetLoginNameExistsRequest(Listener<Boolean> listener, String loginName) {
		super(Method.GET, UrlAPI.buildGetUserIsExists(loginName), listener);
	}

	@Override
	protected Boolean parseJson(String json) {
		// A boxed Boolean lets an unreadable body give null, a third state apart from true and
		// false.
		Boolean result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, new TypeToken<Boolean>() {
			}.getType());
		} catch (Exception e) {

		}
		return result;
	}

}
