package com.caldevio.core.db.generator;

/**
 * One listened story collection (id), with the index of the last story heard in it and its type;
 * stored by CollectionHistoryDao.
 */
public class CollectionHistory {

    private long id;
    private Long indexId;
    private Integer type;

    public CollectionHistory() {
    }

    public CollectionHistory(long id) {
        this.id = id;
    }

    public CollectionHistory(long id, Long indexId, Integer type) {
        this.id = id;
        this.indexId = indexId;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getIndexId() {
        return indexId;
    }

    public void setIndexId(Long indexId) {
        this.indexId = indexId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

}
