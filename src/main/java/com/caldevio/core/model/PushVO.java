/*
 * Plain holder for push message fields: flash type, index and URL, a sound URL and a push id.
 */
package com.caldevio.core.model;

/**
 * 推送消息相关VO
 */
public class PushVO {

    /**
     * Fields use underscore names with package access, and the accessors keep those names, e.g.
     * getFlash_url.
     */
    int flash_type;
    String flash_url;
    String sound_url;
    int flash_index;

    /**
     * pushId stays 0 until setPushId is called, so 0 means no id has been set.
     */
    int pushId = 0;

    public int getPushId() {
        return pushId;
    }

    public void setPushId(int id) {
        pushId = id;
    }

    public int getFlash_type() {
        return flash_type;
    }

    public void setFlash_type(int flash_type) {
        this.flash_type = flash_type;
    }

    public String getFlash_url() {
        return flash_url;
    }

    public void setFlash_url(String flash_url) {
        this.flash_url = flash_url;
    }

    public String getSound_url() {
        return sound_url;
    }

    public void setSound_url(String sound_url) {
        this.sound_url = sound_url;
    }

    public int getFlash_index() {
        return flash_index;
    }

    public void setFlash_index(int flash_index) {
        this.flash_index = flash_index;
    }
}
