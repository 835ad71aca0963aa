/*
 * Fetches push details from a URL the caller passes in as is, and reads the JSON object into a
 * PushVO, or returns null if Gson cannot parse the body.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.PushVO;

public class GetPushDetailRequest extends BaseRequest<PushVO>{

	public GetPushDetailRequest(String url, Listener<PushVO> listener) {
		super(Method.GET, url, listener);
	}

	@Override
	protected PushVO parseJson(String json) {
		PushVO vo = null;
		try {
			Gson gson = new Gson();
			vo = gson.fromJson(json, new TypeToken<PushVO>() {
			}.getType());
		} catch (Exception e) {
		}
		return vo;
	}

}
