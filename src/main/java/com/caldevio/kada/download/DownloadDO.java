/*
 * Pairs a stored DownloadInfo row with the model object decoded from its JSON data.
 * createFromDownloadInfo reads the item type to choose the class for decoding: BookInfo for BOOK
 * and BOOK_COLLECTION, StoryInfo for STORY and STORY_COLLECTION. Any other type leaves refObject
 * null. These are the same types DownloadDB uses when it serializes the data.
 */
package com.caldevio.kada.download;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.download.generator.DownloadInfo;

public class DownloadDO {

    private DownloadInfo downloadInfo;
    private Object refObject;
    public DownloadDO(DownloadInfo downloadInfo, Object refObject) {
        this.downloadInfo = downloadInfo;
        this.refObject = refObject;
    }

    public DownloadDO() {
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }


    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setRefObject(Object refObject) {
        this.refObject = refObject;
    }

    public Object getRefObject() {
        return refObject;
    }

    /**
     * Returns -1 when no DownloadInfo is attached, otherwise the row's primary key.
     */
    public long downloadId() {
        return (downloadInfo != null) ? downloadInfo.getId() : -1;
    }

    public static DownloadDO createFromDownloadInfo(DownloadInfo downloadInfo) {
        DownloadDO downloadDO = new DownloadDO();
        downloadDO.setDownloadInfo(downloadInfo);
        // downloadInfo must be non-null, since its item type is read directly here.
        if (downloadInfo.getItemType() == DownloadItemType.BOOK || downloadInfo.getItemType() == DownloadItemType.BOOK_COLLECTION) {
            Gson gson = new Gson();
            BookInfo bookInfo = gson.fromJson(downloadInfo.getData(), new TypeToken<BookInfo>(){}.getType());
            downloadDO.setRefObject(bookInfo);
        } else if (downloadInfo.getItemType() == DownloadItemType.STORY || downloadInfo.getItemType() == DownloadItemType.STORY_COLLECTION) {
            Gson gson = new Gson();
            StoryInfo storyInfo = gson.fromJson(downloadInfo.getData(), new TypeToken<StoryInfo>(){}.getType());
            downloadDO.setRefObject(storyInfo);
        }

        return downloadDO;
    }
}
