/*
 * Describes one medal: its name, images, condition text, description, sound and receive status.
 * createMedal converts it into the database Medal entity.
 */
package com.caldevio.core.model;

import com.caldevio.core.db.generator.Medal;
import com.caldevio.utils.HHTimeUtil;

/**
 * 勋章详细信息数据
 */
public class MedalInfo extends BaseVO {
    private int medalId;
    private String name;
    private String medalUrl;
    private String medalImgUrl;
    /**
     * Kept as raw text; this class never parses it.
     */
    private String conditions;
    private String description;
    private String soundUrl;
    /**
     * Held as text here; createMedal converts it to milliseconds.
     */
    private String receiveTime;
    private boolean receive;

    public void setMedalId(int medalId) {
        this.medalId = medalId;
    }

    public int getMedalId() {
        return medalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMedalUrl(String medalUrl) {
        this.medalUrl = medalUrl;
    }

    public String getMedalUrl() {
        return medalUrl;
    }

    public void setMedalImgUrl(String medalImgUrl) {
        this.medalImgUrl = medalImgUrl;
    }

    public String getMedalImgUrl() {
        return medalImgUrl;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getConditions() {
        return conditions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public boolean isReceive() {
        return receive;
    }

    /**
     * Copies every field onto a new Medal and converts receiveTime from text to milliseconds. It
     * also sets local bookkeeping: not submitted, not displayed, created now.
     */
    public Medal createMedal() {
        Medal medal = new Medal();
        medal.setMedalId(getMedalId());
        medal.setName(getName());
        medal.setMedalUrl(getMedalUrl());
        medal.setMedalImgUrl(getMedalImgUrl());
        medal.setConditions(getConditions());
        medal.setDescription(getDescription());
        medal.setSoundUrl(getSoundUrl());
        medal.setReceive(isReceive());
        // A null or empty receiveTime stores 0 without calling the date parser, so 0 stands for no
        // receive time.
        if (getReceiveTime() != null && getReceiveTime().length() > 0) {
            medal.setReceiveTime(HHTimeUtil.milliTimeFromDate(getReceiveTime()));
        } else {
            medal.setReceiveTime(0L);
        }
        medal.setHasSubmit(false);
        medal.setDisplayed(false);
        // The creation time is taken at conversion, so converting the same MedalInfo twice gives
        // two different create times.
        medal.setCreateTime(HHTimeUtil.currentMilliTime());
        return medal;
    }

}
