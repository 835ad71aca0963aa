/*
 * Fetches the user auth public key and passes the raw response text through unchanged, without any
 * JSON parsing.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.caldevio.core.service.UrlAPI;

public class GetUserAuthPublicKeyRequest extends BaseRequest<String> {

	public GetUserAuthPublicKeyRequest(Listener<String> listener) {
		super(Method.GET, UrlAPI.AUTH_GET_USER_AUTH_PUBLIC_KEY, listener);
	}

	@Override
	protected String parseJson(String json) {
		return json;
	}
}
