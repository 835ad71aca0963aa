/*
 * Plain data holder for one medal record, registered in the DAO session as the entity handled by
 * MedalDao. It has no logic beyond storing what its constructors and setters are given.
 */
package com.caldevio.core.db.generator;

public class Medal {

    /**
     * medalId is a primitive long, so it always has a value; every other field is a boxed or
     * reference type and is null when no value is present.
     */
    private long medalId;
    private String name;
    private String medalUrl;
    private String medalImgUrl;
    private String conditions;
    private String description;
    private String soundUrl;
    private Long receiveTime;
    private Boolean receive;
    private Boolean hasSubmit;
    private Boolean displayed;
    private Long createTime;

    /**
     * Leaves medalId at 0 and every other field null.
     */
    public Medal() {
    }

    /**
     * Sets only the id, leaving the other fields null for the setters to fill in.
     */
    public Medal(long medalId) {
        this.medalId = medalId;
    }

    /**
     * Takes every field in declaration order. Many parameters share a type, so swapping two at a
     * call site still compiles and silently stores values in the wrong fields.
     */
    public Medal(long medalId, String name, String medalUrl, String medalImgUrl, String conditions, String description, String soundUrl, Long receiveTime, Boolean receive, Boolean hasSubmit, Boolean displayed, Long createTime) {
        this.medalId = medalId;
        this.name = name;
        this.medalUrl = medalUrl;
        this.medalImgUrl = medalImgUrl;
        this.conditions = conditions;
        this.description = description;
        this.soundUrl = soundUrl;
        this.receiveTime = receiveTime;
        this.receive = receive;
        this.hasSubmit = hasSubmit;
        this.displayed = displayed;
        this.createTime = createTime;
    }

    public long getMedalId() {
        return medalId;
    }

    public void setMedalId(long medalId) {
        this.medalId = medalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMedalUrl() {
        return medalUrl;
    }

    public void setMedalUrl(String medalUrl) {
        this.medalUrl = medalUrl;
    }

    public String getMedalImgUrl() {
        return medalImgUrl;
    }

    public void setMedalImgUrl(String medalImgUrl) {
        this.medalImgUrl = medalImgUrl;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public Long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Long receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * Returns the Boolean itself, so a null receive must be checked before it is unboxed in a
     * condition.
     */
    public Boolean getReceive() {
        return receive;
    }

    public void setReceive(Boolean receive) {
        this.receive = receive;
    }

    public Boolean getHasSubmit() {
        return hasSubmit;
    }

    public void setHasSubmit(Boolean hasSubmit) {
        this.hasSubmit = hasSubmit;
    }

    public Boolean getDisplayed() {
        return displayed;
    }

    public void setDisplayed(Boolean displayed) {
        this.displayed = displayed;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

}
