package com.caldevio.core.model;

import java.util.List;

/**
 * Stories found by a keyword search (story/search.json).
 */
public class SearchStoryVO {
    private List<StoryVO> items;

    public List<StoryVO> getItems() {
        return items;
    }
}
