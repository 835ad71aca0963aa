/*
 * Fetches the daily update from a URL the caller supplies. Unlike the other requests here, it
 * overrides parseNetworkResponse itself, so parse failures become Volley errors instead of null
 * results.
 */
package com.caldevio.core.request;

import android.text.TextUtils;

import com.android.volley.Listener;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.DailyUpdateVO;

import java.io.UnsupportedEncodingException;

public class GetDailyUpdateRequest extends BaseRequest<DailyUpdateVO> {

	public GetDailyUpdateRequest(String url, Listener<DailyUpdateVO> listener) {
		super(Method.GET, url, listener);
	}

	@Override
	protected Response<DailyUpdateVO> parseNetworkResponse(NetworkResponse response) {
		String jsonString = null;
		try {
			// The charset is read from the response headers. If that charset is unsupported,
			// jsonString stays null and the method takes the error branch below.
			jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		VolleyError error = null;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				// A null cache entry means nothing from this response is written to Volley's
				// cache.
				return Response.success(parseJson(jsonString), null);
			} catch (Exception e) {
				e.printStackTrace();
				error = new VolleyError(e.toString());
			}
		} else {
			error = new VolleyError("服务器异常");
		}
		return Response.error(error);
	}

	@Override
	protected DailyUpdateVO parseJson(String json) {
		DailyUpdateVO vo = null;
		try {
			Gson gson = new Gson();
			vo = gson.fromJson(json, new TypeToken<DailyUpdateVO>() {
			}.getType());
		} catch (Exception e) {
			// Rethrowing lets parseNetworkResponse build a VolleyError. A JSON null body still
			// returns null and is delivered as a success.
			throw new RuntimeException(e);
		}
		return vo;
	}

}
