/*
 * Holds a category's id, name and icon URL. The two-argument constructor sets only id and name, so
 * iconUrl stays null; the no-argument constructor leaves every field at its default.
 */
package com.caldevio.core.model;

/**
 * A book or story category.
 */
public class Category extends BaseVO {
    private int categoryId;
    private String categoryName;
    private String iconUrl;

    public Category() {
    }

    public Category(int categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
