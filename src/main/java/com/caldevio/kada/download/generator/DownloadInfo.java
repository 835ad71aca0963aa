/*
 * A plain entity that DownloadInfoDao maps to one DOWNLOAD_INFO row. Its field order matches the
 * column offsets 0 to 7 that the DAO binds and reads.
 */
package com.caldevio.kada.download.generator;

/**
 * One download: the item (id and DownloadItemType), its name and cover, the item itself as Gson JSON in
 * data, the DownloadStatus and the last change time in epoch milliseconds. The id is given by the
 * database on insert.
 */
public class DownloadInfo {

    /**
     * Boxed so that null can mean not inserted yet: the DAO leaves a null id unbound so SQLite
     * assigns the row id, then writes it back through setId after the insert.
     */
    private Long id;
    private long itemId;
    /**
     * Stored as INTEGER NOT NULL, like itemId, status and lastMod; primitive fields keep these
     * columns from ever receiving null.
     */
    private int itemType;
    /**
     * Nullable: a null string is left unbound by the DAO, is stored as NULL and reads back as
     * null.
     */
    private String itemName;
    private String coverUrl;
    private String data;
    private int status;
    private long lastMod;

    public DownloadInfo() {
    }

    public DownloadInfo(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order; readEntity calls this constructor with one cursor row.
     */
    public DownloadInfo(Long id, long itemId, int itemType, String itemName, String coverUrl, String data, int status, long lastMod) {
        this.id = id;
        this.itemId = itemId;
        this.itemType = itemType;
        this.itemName = itemName;
        this.coverUrl = coverUrl;
        this.data = data;
        this.status = status;
        this.lastMod = lastMod;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastMod() {
        return lastMod;
    }

    public void setLastMod(long lastMod) {
        this.lastMod = lastMod;
    }

}
