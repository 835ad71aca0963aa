package com.caldevio.core.db.generator;

/**
 * One queued tracking record: a type code (TrackingHelper.TRACKING_TYPE_*), a status, the data text and
 * the creation time in epoch milliseconds. The id is given by the database on insert.
 */
public class Tracking {

    private Long id;
    private Integer type;
    private Integer status;
    private String data;
    private Long createTime;

    public Tracking() {
    }

    public Tracking(Long id) {
        this.id = id;
    }

    public Tracking(Long id, Integer type, Integer status, String data, Long createTime) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.data = data;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

}
