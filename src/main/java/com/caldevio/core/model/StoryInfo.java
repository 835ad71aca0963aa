/*
 * Flattens server story entries and saved listening-history rows into one record, and turns a
 * record back into a history row. createInfoByStory(StoryVO) branches on the entry type and hands
 * stories to the Story overload. createInfoByHistory restores only what createHistoryByInfo saves,
 * so author, ages and collectType come back as defaults. itemName comes back as a copy of name.
 */
package com.caldevio.core.model;

import com.caldevio.core.db.generator.ListenHistory;

import java.io.Serializable;

/**
 * A story (type 1) or a story collection (type 2) as the lists, the player and the listening
 * history use it. collectionId is the collection a story was played from (0 for none); object is
 * the Story or Collection it was made from, and is not saved.
 */
public class StoryInfo extends BaseVO implements Serializable, Cloneable {
    private long id;
    private long collectionId;
    private int type;
    private int collectType;
    private int count;
    private String name;
    private String itemName;
    private String coverUrl;
    private String soundUrl;
    private String author;
    private int minAge;
    private int maxAge;
    private boolean isNew;
    /**
     * Boxed, but it starts at 0, so getListenPosition is not null on a fresh info.
     */
    private Long listenPosition = 0L;
    /**
     * Transient, so Java serialization drops it and a deserialized info has a null object.
     */
    private transient Object object;

    public static StoryInfo createInfoByStory(StoryVO vo) {
        if (vo == null) {
            return null;
        }
        // Type 1 with a null story falls through to the type 2 check and ends at null; any type
        // other than 1 or 2 also gives null.
        if (vo.getType() == 1 && vo.getStory() != null) {
            // A story from a plain list belongs to no collection, so its collectionId is 0.
            return createInfoByStory(vo.getStory(), 0);
        }
        if (vo.getType() == 2 && vo.getCollection() != null) {
            StoryVO.Collection c = vo.getCollection();
            StoryInfo info = new StoryInfo();
            // The collectId goes into id. For a collection, collectionId stays 0 and soundUrl
            // stays null.
            info.id = c.getCollectId();
            info.type = 2;
            info.collectType = c.getType();
            info.count = c.getCount();
            info.name = c.getName();
            info.itemName = c.getName();
            info.coverUrl = c.getCoverUrl();
            info.author = c.getAuthor();
            info.minAge = c.getMinAge();
            info.maxAge = c.getMaxAge();
            // Only bit 0 counts: extFlag 3 gives 3 & 1 = 1, so the entry is new, while extFlag 2
            // gives 0, so it is not.
            info.isNew = (c.getExtFlag() & 1) == 1;
            info.object = c;
            return info;
        }
        return null;
    }

    /**
     * story is read without a null check. The int collectionId is widened into the long field.
     */
    public static StoryInfo createInfoByStory(StoryVO.Story story, int collectionId) {
        StoryInfo info = new StoryInfo();
        info.id = story.getStoryId();
        info.collectionId = collectionId;
        info.type = 1;
        info.name = story.getName();
        // Falls back to name, so itemName is null only when both are null.
        info.itemName = story.getItemName() != null ? story.getItemName() : story.getName();
        info.coverUrl = story.getCoverUrl();
        info.soundUrl = story.getSoundUrl();
        info.author = story.getAuthor();
        info.minAge = story.getMinAge();
        info.maxAge = story.getMaxAge();
        info.isNew = (story.getExtFlag() & 1) == 1;
        info.object = story;
        return info;
    }

    public static StoryInfo createInfoByHistory(ListenHistory history) {
        StoryInfo info = new StoryInfo();
        info.id = history.getId();
        info.name = history.getName();
        info.itemName = history.getName();
        info.coverUrl = history.getCoverUrl();
        info.soundUrl = history.getSoundUrl();
        // Each nullable column gets a default: position 0, type 1 (a story), collectionId 0 and
        // count 0.
        info.listenPosition = history.getListenPosition() != null ? history.getListenPosition() : 0L;
        info.type = history.getType() != null ? history.getType() : 1;
        info.collectionId = history.getCollectionId() != null ? history.getCollectionId() : 0;
        info.count = history.getCount() != null ? history.getCount() : 0;
        // Taken from newCount, not extFlag: a newCount of 2 gives true, and null or 0 gives false.
        info.isNew = history.getNewCount() != null && history.getNewCount() > 0;
        return info;
    }

    /**
     * Saves the listenPosition argument, not info's own position, and stamps both times with the
     * current clock. isNew is not saved.
     */
    public static ListenHistory createHistoryByInfo(StoryInfo info, long listenPosition) {
        ListenHistory history = new ListenHistory();
        history.setId(info.getId());
        history.setName(info.getName());
        history.setCoverUrl(info.getCoverUrl());
        history.setSoundUrl(info.getSoundUrl());
        history.setListenPosition(listenPosition);
        history.setType(info.getType());
        history.setCollectionId(info.getCollectionId());
        history.setCount(info.count);
        history.setCreateTime(System.currentTimeMillis());
        history.setTime(System.currentTimeMillis());
        return history;
    }

    @Override
    public StoryInfo clone() {
        try {
            // A shallow copy: the original and the copy share object.
            return (StoryInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCollectType() {
        return collectType;
    }

    public void setCollectType(int collectType) {
        this.collectType = collectType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getItemName() {
        return itemName;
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

    public String getAuthor() {
        return author;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public Long getListenPosition() {
        return listenPosition;
    }

    public Object getObject() {
        return object;
    }
}
