/*
 * Plain data holder for one listen-history row, with a key constructor and a constructor that
 * takes every column. It has no logic of its own, and only ListenHistoryDao reads and writes it.
 */
package com.caldevio.core.db.generator;

/**
 * One listened story or story collection (id is the story or collection id), stored by ListenHistoryDao.
 * Every field but the id is boxed, so null stands for a value that was never set.
 */
public class ListenHistory {

    /**
     * Primitive, so a new ListenHistory() has id 0 until set.
     */
    private long id;
    private String name;
    private String coverUrl;
    private String soundUrl;
    /**
     * Playback position to resume from. Null means none was saved.
     */
    private Long listenPosition;
    private Integer type;
    /**
     * Collection the story belongs to. Null when unset.
     */
    private Long collectionId;
    private Integer count;
    /**
     * Count kept beside count. Both are null until set.
     */
    private Integer newCount;
    private Long createTime;
    private Long time;

    public ListenHistory() {
    }

    /**
     * Key-only constructor. Every other field stays null.
     */
    public ListenHistory(long id) {
        this.id = id;
    }

    /**
     * Argument order follows the field order above, so swapping two same-typed arguments such as
     * the Long times compiles silently.
     */
    public ListenHistory(long id, String name, String coverUrl, String soundUrl, Long listenPosition, Integer type, Long collectionId, Integer count, Integer newCount, Long createTime, Long time) {
        this.id = id;
        this.name = name;
        this.coverUrl = coverUrl;
        this.soundUrl = soundUrl;
        this.listenPosition = listenPosition;
        this.type = type;
        this.collectionId = collectionId;
        this.count = count;
        this.newCount = newCount;
        this.createTime = createTime;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public Long getListenPosition() {
        return listenPosition;
    }

    public void setListenPosition(Long listenPosition) {
        this.listenPosition = listenPosition;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getNewCount() {
        return newCount;
    }

    public void setNewCount(Integer newCount) {
        this.newCount = newCount;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

}
