/*
 * Fetches story book lists and converts each StoryVO in the JSON array into a StoryInfo. The five
 * constructors differ only in which UrlAPI.buildGetList overload they call. They select by source
 * id, by page, or by page plus an age type and/or a category.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.service.UrlAPI;

import java.util.ArrayList;
import java.util.List;

public class GetStoryBookListRequest extends BaseRequest<List<StoryInfo>> {

	/**
	 * A single int is a source id, not a page number; Java chooses this overload only when exactly
	 * one int is passed.
	 */
	public GetStoryBookListRequest(Listener<List<StoryInfo>> listener, int sourceId) {
		super(Method.GET, UrlAPI.buildGetList(sourceId), listener);
	}

	public GetStoryBookListRequest(Listener<List<StoryInfo>> listener, int pagingNumber, int pagingSize) {
		super(Method.GET, UrlAPI.buildGetList(pagingNumber, pagingSize), listener);
	}

	public GetStoryBookListRequest(Listener<List<StoryInfo>> listener, int pagingNumber, int pagingSize, String ageType) {
		super(Method.GET, UrlAPI.buildGetList(pagingNumber, pagingSize, ageType), listener);
	}

	/**
	 * The category id comes after the paging pair. Swapping it with a page argument still
	 * compiles, so the argument order matters.
	 */
	public GetStoryBookListRequest(Listener<List<StoryInfo>> listener, int pagingNumber, int pagingSize, int categoryId) {
		super(Method.GET, UrlAPI.buildGetList(pagingNumber, pagingSize, categoryId), listener);
	}

	public GetStoryBookListRequest(Listener<List<StoryInfo>> listener, int pagingNumber, int pagingSize, int categoryId, String ageType) {
		super(Method.GET, UrlAPI.buildGetList(pagingNumber, pagingSize, categoryId, ageType), listener);
	}

	@Override
	protected List<StoryInfo> parseJson(String json) {
		try {
			Gson gson = new Gson();
			List<StoryVO> list = gson.fromJson(json, new TypeToken<List<StoryVO>>() {
			}.getType());
			List<StoryInfo> result = new ArrayList<StoryInfo>();
			// A null list from a JSON null body throws here and ends in a null result, like any
			// conversion failure.
			for (StoryVO vo : list) {
				result.add(StoryInfo.createInfoByStory(vo));
			}
			return result;
		} catch (Exception e) {

		}
		return null;
	}

}
