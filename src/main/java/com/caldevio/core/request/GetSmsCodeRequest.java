/*
 * Sends a GET for an SMS code for a phone number. The body is ignored, and only the cookie step is
 * changed.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.caldevio.core.service.UrlAPI;

public class GetSmsCodeRequest extends BaseRequest<String> {

	public GetSmsCodeRequest(Listener<String> listener, String phoneNumber,String intent) {
		super(Method.GET, UrlAPI.buildGetSmsCode(phoneNumber,intent), listener);
	}

	@Override
	protected String parseJson(String json) {
		return null;
	}

	@Override
	protected String parseCookieFromResponse(NetworkResponse response, boolean parseSystemCode) {
		// Ignores the caller's flag and always asks the base class to parse the system code.
		return super.parseCookieFromResponse(response, true);
	}
}
