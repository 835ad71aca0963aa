/*
 * Same shape as HomeVO but not Serializable, and setItemType returns this so calls can be chained.
 */
package com.caldevio.core.model;

import java.util.ArrayList;
import java.util.List;

public class ListenVO {
    private int itemType;
    private List<BaseVO> itemList =new ArrayList<>();

    public int getItemType() {
        return itemType;
    }

    public ListenVO setItemType(int itemType) {
        this.itemType = itemType;
        return this;
    }

    public List<BaseVO> getItemList() {
        return itemList;
    }

    /**
     * Refills the existing list, so a reference obtained earlier from getItemList sees the new
     * items.
     */
    public void setItemList(List<BaseVO> itemList) {
        this.itemList.clear();
        this.itemList.addAll(itemList);
    }
}
