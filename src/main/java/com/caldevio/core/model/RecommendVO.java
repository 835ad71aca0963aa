package com.caldevio.core.model;

/**
 * A banner. kind 1 routes to the story screens, any other kind to the book screens; type 1 opens
 * a book or story, 2 a web page, 3 a category, 4 a collection, with content the id or URL.
 */
public class RecommendVO extends BaseVO {
    private int id;
    private int kind;
    private int type;
    private String content;
    private String name;
    private String bannerUrl;

    public int getId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }
}
