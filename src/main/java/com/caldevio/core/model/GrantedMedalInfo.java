/*
 * Records a medal the user has obtained: its id, image URL, award sound and whether it has been
 * shown.
 */
package com.caldevio.core.model;

/**
 * 已获取勋章详情
 */
public class GrantedMedalInfo {
    private int medalId;
    private String medalUrl;
    private String soundUrl; // 获取勋章音频
    private boolean hasDisplayed; //是否展示

    public void setMedalId(int medalId) {
        this.medalId = medalId;
    }

    public int getMedalId() {
        return medalId;
    }

    public String getMedalUrl() {
        return medalUrl;
    }

    public void setMedalUrl(String medalUrl) {
        this.medalUrl = medalUrl;
    }

    public boolean isHasDisplayed() {
        return hasDisplayed;
    }

    public void setHasDisplayed(boolean hasDisplayed) {
        this.hasDisplayed = hasDisplayed;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    /**
     * Copies only the id, medal URL and sound URL from MedalInfo; name, description and receive
     * time are not carried over. A null medalInfo throws NullPointerException.
     */
    public static GrantedMedalInfo createWithMedalInfo(MedalInfo medalInfo) {
        GrantedMedalInfo grantedMedalInfo = new GrantedMedalInfo();
        grantedMedalInfo.setMedalId(medalInfo.getMedalId());
        grantedMedalInfo.setMedalUrl(medalInfo.getMedalUrl());
        grantedMedalInfo.setSoundUrl(medalInfo.getSoundUrl());
        // Instances built here start as displayed, while the plain constructor leaves hasDisplayed
        // false.
        grantedMedalInfo.setHasDisplayed(true);
        return grantedMedalInfo;
    }
}
