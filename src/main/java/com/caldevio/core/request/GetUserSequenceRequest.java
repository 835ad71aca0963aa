/*
 * Requests a user sequence for the given client text and turns off caching so each call reaches
 * the server. It returns the raw body string as the result, and the cookie step always parses the
 * system code.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.caldevio.core.service.UrlAPI;

public class GetUserSequenceRequest extends BaseRequest<String> {

	public GetUserSequenceRequest(String clientSecretText, Listener<String> listener) {
		super(Method.GET, UrlAPI.buildGetUserSequenceUrl(clientSecretText), listener);
		setShouldCache(false);
	}

	@Override
	protected String parseCookieFromResponse(NetworkResponse response, boolean parseSystemCode) {
		// Forces the system-code flag to true whatever the caller passed.
		return super.parseCookieFromResponse(response, true);
	}

	@Override
	protected String parseJson(String json) {
		return json;
	}
}
