/*
 * Sends a GET to the URL that UrlAPI.buildReadingCompleteUrl builds from a book id. The body is
 * discarded, and the parsed result is always null.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.caldevio.core.service.UrlAPI;

public class ReadingCompleteRequest extends BaseRequest<Void> {

	public ReadingCompleteRequest(Listener<Void> listener, int bookId) {
		super(Method.GET, UrlAPI.buildReadingCompleteUrl(bookId), listener);
	}

	@Override
	protected Void parseJson(String json) {
		return null;
	}
}
