package com.caldevio.core.model;

import java.util.List;

/**
 * A story collection with its stories (story/getCollectItems.json). type is the collect type:
 * 1 or 2.
 */
public class StoryCollectionVO {
    private int collectId;
    private String name;
    private String bannerUrl;
    private String coverUrl;
    private int count;
    private int type;
    private List<StoryVO.Story> items;

    public int getCollectId() {
        return collectId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }

    public List<StoryVO.Story> getItems() {
        return items;
    }
}
