/*
 * Registers a user through a GET whose URL carries the login name, the URL-encoded password and
 * the user sequence. The body is ignored, and the cookie step forces the system-code flag to true.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.multipart.UrlEncodingHelper;
import com.caldevio.core.service.UrlAPI;

public class RegisterUserRequest extends BaseRequest<String> {

	public RegisterUserRequest(Listener<String> listener, String loginName, String password, String userSequence) {
		// The password is URL-encoded as UTF-8 before the URL builder sees it; the login name and
		// the user sequence are passed unchanged.
		super(Method.GET, UrlAPI.buildGetUserRegister(loginName, UrlEncodingHelper.encode(password, "UTF-8"), userSequence), listener);
	}

	@Override
	protected String parseJson(String json) {
		return null;
	}

	@Override
	protected String parseCookieFromResponse(NetworkResponse response, boolean parseSystemCode) {
		return super.parseCookieFromResponse(response, true);
	}

}
