/*
 * Logs out the user with the given uid through a GET request to UrlAPI's logout URL, and discards
 * the response body.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.caldevio.core.service.UrlAPI;

public class UserLogoutRequest extends BaseRequest<Void>{

	public UserLogoutRequest(Listener<Void> listener,String uid){
		super(Request.Method.GET, UrlAPI.buildUserLogout(uid),listener);
	}

	@Override
	protected Void parseJson(String text) {
		return null;
	}
}
