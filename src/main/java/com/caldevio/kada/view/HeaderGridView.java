package com.caldevio.kada.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above its items. Each header takes a whole row, i.e.
 * getNumColumns() grid positions: the first holds the header, stretched to the grid's width,
 * the others hold invisible placeholders. Item positions are therefore shifted by
 * getHeaderViewCount() * getNumColumns().
 */
public class HeaderGridView extends GridView {

    private static class FixedViewInfo {
        View view;
        ViewGroup viewContainer;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    // Written by setNumColumns, which GridView's constructor may call before field initializers.
    private int mRequestedNumColumns;

    public HeaderGridView(Context context) {
        super(context);
        setClipChildren(false);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
    }

    /**
     * Adds a fixed view at the top of the grid, in a row of its own.
     *
     * @param data         what getItemAtPosition returns for the header
     * @param isSelectable whether the header can be clicked as an item
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout fl = new FullWidthFixedViewLayout(getContext());
        fl.addView(v);
        info.view = v;
        info.viewContainer = fl;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);

        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        } else if (adapter != null) {
            // An adapter set before the first header gets wrapped now.
            setAdapter(adapter);
        }
    }

    public int getHeaderViewCount() {
        return mHeaderViewInfos.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderViewInfos.size() > 0 && adapter != null && !(adapter instanceof HeaderViewGridAdapter)) {
            super.setAdapter(new HeaderViewGridAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedNumColumns = numColumns;
        super.setNumColumns(numColumns);
        if (getAdapter() instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private int columns() {
        // A set column count holds at once; getNumColumns() only knows it after the next measure.
        int n = mRequestedNumColumns > 0 ? mRequestedNumColumns : getNumColumns();
        return n > 0 ? n : 1;
    }

    /** Measures its content with the whole width of the grid instead of one column. */
    private class FullWidthFixedViewLayout extends FrameLayout {
        FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Puts the header rows in front of the wrapped adapter's items. */
    private class HeaderViewGridAdapter implements WrapperListAdapter {
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ListAdapter mAdapter;

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int headerSlots() {
            return mHeaderViewInfos.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerSlots() + mAdapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty() && mHeaderViewInfos.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            for (FixedViewInfo info : mHeaderViewInfos) {
                if (!info.isSelectable) {
                    return false;
                }
            }
            return columns() == 1 && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int slots = headerSlots();
            if (position < slots) {
                return position % columns() == 0 && mHeaderViewInfos.get(position / columns()).isSelectable;
            }
            return mAdapter.isEnabled(position - slots);
        }

        @Override
        public Object getItem(int position) {
            int slots = headerSlots();
            if (position < slots) {
                return position % columns() == 0 ? mHeaderViewInfos.get(position / columns()).data : null;
            }
            return mAdapter.getItem(position - slots);
        }

        @Override
        public long getItemId(int position) {
            int slots = headerSlots();
            if (position >= slots) {
                return mAdapter.getItemId(position - slots);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int slots = headerSlots();
            if (position < slots) {
                ViewGroup header = mHeaderViewInfos.get(position / columns()).viewContainer;
                if (position % columns() == 0) {
                    return header;
                }
                // An invisible cell as tall as the header fills the rest of the row.
                View placeholder = new View(parent.getContext());
                placeholder.setVisibility(View.INVISIBLE);
                placeholder.setMinimumHeight(header.getHeight());
                return placeholder;
            }
            return mAdapter.getView(position - slots, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerSlots()) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            return mAdapter.getItemViewType(position - headerSlots());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }

        void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }
    }
}
