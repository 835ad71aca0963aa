/*
 * Fetches a message from the fixed GET_MESSAGE_URL address and reads the JSON object into a
 * MessageVO.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.MessageVO;
import com.caldevio.core.service.UrlAPI;

public class GetMessageRequest extends BaseRequest<MessageVO> {

	public GetMessageRequest(Listener<MessageVO> listener) {
		super(Method.GET, UrlAPI.GET_MESSAGE_URL, listener);
	}

	@Override
	protected MessageVO parseJson(String json) {
		// Stays null on any Gson exception or empty body, so callers must handle a null message.
		MessageVO vo = null;
		try {
			Gson gson = new Gson();
			vo = gson.fromJson(json, new TypeToken<MessageVO>() {
			}.getType());
		} catch (Exception e) {

		}
		return vo;
	}

}
