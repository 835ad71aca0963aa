package com.caldevio.kada.ui.adapter;

/**
 * Callbacks that let a drag-sortable grid reorder, hide or remove items in its data.
 */
public interface DragGridListener {
	/**
	 * 重新排列数据
	 * 
	 * @param oldPosition
	 * @param newPosition
	 */
	public void reorderItems(int oldPosition, int newPosition);

	/**
	 * 设置某个item隐藏
	 * 
	 * @param hidePosition
	 */
	public void setHideItem(int hidePosition);

	/**
	 * 移除某个Item
	 * 
	 * @param holderPosition
	 */
	public void removeItem(int holderPosition);
}
