package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over a list of items. Changing the items does not notify; callers call
 * notifyDataSetChanged when they are done.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mItems = new ArrayList<T>();
    protected AbsListView mListView;

    public MyBaseAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Null for a position outside the list.
     */
    public T getItemAt(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public void add(T item) {
        mItems.add(item);
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void remove(int position) {
        if (position >= 0 && position < mItems.size()) {
            mItems.remove(position);
        }
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * The list or grid that shows this adapter.
     */
    public void setListView(AbsListView listView) {
        mListView = listView;
    }

    /**
     * Called when the list goes away: drops the items and the list view.
     */
    public void recycle() {
        mItems.clear();
        mListView = null;
    }
}
