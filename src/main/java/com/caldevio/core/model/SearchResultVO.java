package com.caldevio.core.model;

import java.util.List;

/**
 * Books found by a keyword search (book/search.json).
 */
public class SearchResultVO {
    private List<BookVO> items;

    public List<BookVO> getItems() {
        return items;
    }
}
