/*
 * Holds one search result entry: an item type, a `BaseVO` item and the download state that goes
 * with it. Callers read the fields through getters and set them through setters.
 */
package com.caldevio.core.model;

import com.caldevio.kada.download.DownloadStatusVO;

import java.io.Serializable;

public class SearchVO implements Serializable {
    private int itemType;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Starts as an empty `BaseVO`, so `getItem` returns non-null until `setItem(null)` is called.
     */
    private BaseVO item = new BaseVO();

    public BaseVO getItem() {
        return item;
    }

    public void setItem(BaseVO item) {
        this.item = item;
    }
    /**
     * Stays null until a caller attaches a download status.
     */
    private DownloadStatusVO downloadStatusVO;

    public DownloadStatusVO getDownloadStatusVO() {
        return downloadStatusVO;
    }

    public void setDownloadStatusVO(DownloadStatusVO downloadStatusVO) {
        this.downloadStatusVO = downloadStatusVO;
    }
}
