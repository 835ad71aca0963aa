/*
 * Loads the question details for one book and writes the requested book id onto the parsed result,
 * so the object carries the id it was requested for.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.QuestionDetailInfo;
import com.caldevio.core.service.UrlAPI;

public class GetQuestionDetailRequest extends BaseRequest<QuestionDetailInfo> {

	/**
	 * Kept from the constructor so that parseJson can copy it onto the result.
	 */
	int bookId;

	public GetQuestionDetailRequest(int bookId, Listener<QuestionDetailInfo> listener) {
		super(Method.GET, UrlAPI.buildGetQuestionDetailUrl(bookId), listener);
		this.bookId = bookId;
	}

	@Override
	protected QuestionDetailInfo parseJson(String json) {

		try {
			Gson gson = new Gson();
			QuestionDetailInfo vo = gson.fromJson(json, new TypeToken<QuestionDetailInfo>() {
			}.getType());
			// A JSON null or empty body gives a null vo, so the id is set only on a real object.
			if (vo != null) {
				vo.setBookId(bookId);
			}
			return vo;

		} catch (Exception e) {

		}
		return null;
	}

}
