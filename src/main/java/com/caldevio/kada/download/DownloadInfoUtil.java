/*
 * Converts between a DownloadInfo record and the book or story model it stands for, storing the
 * model as Gson JSON in the record's data field. Reading picks the model class from the record's
 * item type, and building a record from a book fills its item id, type, cover and initial status.
 */
package com.caldevio.kada.download;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.download.generator.DownloadInfo;

public class DownloadInfoUtil {

    public static BaseVO createFromDownloadInfo(DownloadInfo downloadInfo){
        // Book and book-collection records parse as BookInfo, story types as StoryInfo; any other
        // type, such as UNKNOWN, returns null.
        BaseVO baseVO = null;
        if(downloadInfo.getItemType() == DownloadItemType.BOOK || downloadInfo.getItemType() == DownloadItemType.BOOK_COLLECTION){
            Gson gson = new Gson();
            baseVO = gson.fromJson(downloadInfo.getData(), new TypeToken<BookInfo>() {
            }.getType());
        }else if(downloadInfo.getItemType() == DownloadItemType.STORY || downloadInfo.getItemType() == DownloadItemType.STORY_COLLECTION){
            Gson gson = new Gson();
            baseVO = gson.fromJson(downloadInfo.getData(), new TypeToken<StoryInfo>() {
            }.getType());
        }
        return baseVO;
    }

    public static DownloadInfo createFromBookInfo(BookInfo bookInfo){
        long itemId = bookInfo.getBookId();
        // Book info type 1 maps to BOOK, 2 to BOOK_COLLECTION and anything else to UNKNOWN.
        int itemType = DownloadItemType.itemType(bookInfo);
        Gson gson = new Gson();
        String json = gson.toJson(bookInfo,
                new TypeToken<BookInfo>() {
                }.getType());
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setData(json);
        downloadInfo.setItemId(itemId);
        downloadInfo.setItemType(itemType);
        downloadInfo.setCoverUrl(bookInfo.getCoverUrl());
        downloadInfo.setStatus(DownloadStatus.STATUS_INITIAL);
        return downloadInfo;
    }
}
