/*
 * Requests a user auth token with a GET whose URL is built from the client text. The body parses
 * to null; the part this class changes is the cookie step, which is forced to parse the system
 * code.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.caldevio.core.service.UrlAPI;

public class GetUserAuthTokenRequest extends BaseRequest<Void> {

	private final String clientSecretText;

	public GetUserAuthTokenRequest(String clientSecretText, Listener<Void> listener) {
		super(Method.GET, UrlAPI.buildGetUserAuthTokenUrl(clientSecretText), listener);
		this.clientSecretText = clientSecretText;
		// Caching is turned off, so every call reaches the server instead of reusing a stored
		// response.
		setShouldCache(false);
	}

	@Override
	protected String parseCookieFromResponse(NetworkResponse response, boolean parseSystemCode) {
		return super.parseCookieFromResponse(response, true);
	}

	@Override
	protected Void parseJson(String json) {
		return null;
	}
}
