package com.caldevio.core.model;

/**
 * A heading row of the search results: 1 books, 2 stories.
 */
public class TitleVO extends BaseVO {
    private int type;

    public TitleVO(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
