/*
 * Numeric item types for download records, with helpers that map a book's or story's own type code
 * to these values.
 */
package com.caldevio.kada.download;

import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;

/**
 * 下载项目类型类
 */
public class DownloadItemType {

	public static final int UNKNOWN = 0;
	public static final int STORY = 1;
	public static final int STORY_COLLECTION = 2;
	public static final int BOOK = 3;
	public static final int BOOK_COLLECTION = 4;

	public static int itemType(BookInfo bookInfo) {
		int type = UNKNOWN;
		// Code 1 means a single item and 2 a collection; every other code becomes UNKNOWN, which
		// newDownloadTask turns into no task.
		if(bookInfo.getInfoType() == 1){
			type = DownloadItemType.BOOK;
		}else if(bookInfo.getInfoType() == 2){
			type = DownloadItemType.BOOK_COLLECTION;
		}
		return type;
	}
	
	public static int itemType(StoryInfo storyInfo) {
		int type = DownloadItemType.UNKNOWN;
		if (storyInfo.getType()==1) {
			type = DownloadItemType.STORY;
		}else if(storyInfo.getType()==2){
			type = DownloadItemType.STORY_COLLECTION;
		}
		return type;
	}
}
