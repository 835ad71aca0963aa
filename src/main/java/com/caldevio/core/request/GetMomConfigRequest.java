/*
 * Fetches configuration from the fixed UrlAPI.MOM_ADDRESS and reads the JSON object into a MomVO.
 * It returns null if parsing throws; an empty or JSON null body also gives null.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.MomVO;
import com.caldevio.core.service.UrlAPI;

public class GetMomConfigRequest extends BaseRequest<MomVO> {

	public GetMomConfigRequest(Listener<MomVO> listener) {
		super(Method.GET, UrlAPI.MOM_ADDRESS, listener);
	}

	@Override
	protected MomVO parseJson(String json) {
		MomVO vo = null;
		try {
			Gson gson = new Gson();
			vo = gson.fromJson(json, new TypeToken<MomVO>() {
			}.getType());
		} catch (Exception e) {
		}
		return vo;
	}

}
