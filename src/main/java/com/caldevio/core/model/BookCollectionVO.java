package com.caldevio.core.model;

import java.util.List;

/**
 * A book collection with its books (book/getCollectItems.json).
 */
public class BookCollectionVO {
    private int collectId;
    private String name;
    private String bannerUrl;
    private String coverUrl;
    private List<BookVO.Book> items;

    public int getCollectId() {
        return collectId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<BookVO.Book> getItems() {
        return items;
    }
}
