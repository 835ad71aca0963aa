/*
 * Serializable holder of an int item type and a list of BaseVO items.
 */
package com.caldevio.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeVO implements Serializable {
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public List<BaseVO> getItemList() {
        return itemList;
    }

    /**
     * Copies entries into the list this object owns, so later changes to the argument do not show
     * here. A null argument throws NullPointerException from addAll.
     */
    public void setItemList(List<BaseVO> itemList) {
        this.itemList.clear();
        this.itemList.addAll(itemList);
    }

    private int itemType;
    private List<BaseVO> itemList = new ArrayList<BaseVO>();
}
