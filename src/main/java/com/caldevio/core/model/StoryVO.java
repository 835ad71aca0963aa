package com.caldevio.core.model;

/**
 * One entry of a story list as the server sends it: type 1 carries a story, type 2 a story
 * collection. Bit 0 of extFlag marks a new item.
 */
public class StoryVO {
    private int type;
    private Story story;
    private Collection collection;

    public int getType() {
        return type;
    }

    public Story getStory() {
        return story;
    }

    public Collection getCollection() {
        return collection;
    }

    /**
     * A story, in a list entry or as an item of a story collection.
     */
    public static class Story {
        private int storyId;
        private String name;
        private String itemName;
        private String coverUrl;
        private String soundUrl;
        private String author;
        private int minAge;
        private int maxAge;
        private int extFlag;

        public int getStoryId() {
            return storyId;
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

        public int getExtFlag() {
            return extFlag;
        }

        public void setExtFlag(int extFlag) {
            this.extFlag = extFlag;
        }
    }

    /**
     * A story collection as a list entry (also the element of story/getCollectList.json). type is
     * the collect type: 1 or 2.
     */
    public static class Collection {
        private int collectId;
        private String name;
        private String coverUrl;
        private String author;
        private int minAge;
        private int maxAge;
        private int count;
        private int type;
        private int extFlag;

        public int getCollectId() {
            return collectId;
        }

        public String getName() {
            return name;
        }

        public String getCoverUrl() {
            return coverUrl;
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

        public int getCount() {
            return count;
        }

        public int getType() {
            return type;
        }

        public int getExtFlag() {
            return extFlag;
        }

        public void setExtFlag(int extFlag) {
            this.extFlag = extFlag;
        }
    }
}
