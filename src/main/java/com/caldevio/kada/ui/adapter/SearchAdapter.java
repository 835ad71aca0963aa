/*
 * Turns the flat list of SearchVO rows into views. It picks a holder class by each row's item type
 * and caches the holder on the row view under a tag. Book, story and popular holders get the
 * current keyword before their data. Title rows take no data and pick their text from the type of
 * the row after them. The scroll direction, set from outside, decides whether a recycled result
 * row slides up or down into place.
 */
package com.caldevio.kada.ui.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.SearchVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.SearchBookListViewHolder;
import com.caldevio.kada.ui.viewholder.SearchNotFoundViewHolder;
import com.caldevio.kada.ui.viewholder.SearchPopularListViewHolder;
import com.caldevio.kada.ui.viewholder.SearchStoryListViewHolder;
import com.caldevio.kada.ui.viewholder.SepViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

/**
 * Search results. SearchFragment builds the rows: 1 section title, 2 book, 3 story, 4 hot book,
 * 5 not found, 6 separator. Result rows that are bound again while the list scrolls slide in from
 * the scroll direction.
 */
public class SearchAdapter extends MyBaseAdapter<SearchVO> {

    public static final int ITEM_VIEW_TYPE_TITLE = 1;
    public static final int ITEM_VIEW_TYPE_BOOK_LIST = 2;
    public static final int ITEM_VIEW_TYPE_STORY_LIST = 3;
    public static final int ITEM_VIEW_TYPE_POPULAR_LIST = 4;
    public static final int ITEM_VIEW_TYPE_NOT_FOUND = 5;
    public static final int ITEM_VIEW_TYPE_SEP = 6;

    /**
     * These are not final; mDirection is compared against them and starts as UPWARD.
     */
    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    private int mDirection = UPWARD;
    private String mKeyword;
    /**
     * The slide distance in pixels, read from the book_distance dimension.
     */
    private float distance;

    public SearchAdapter(Context context) {
        super(context);
        distance = mContext.getResources().getDimension(R.dimen.book_distance);
    }

    public void setDirection(int direction) {
        this.mDirection = direction;
    }

    /**
     * The search text, handed to the result rows (they report it with their clicks).
     */
    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int type = getItemViewType(position);
        BaseViewHolder viewHolder;
        // Only a recycled view is animated, so rows laid out for the first time appear in place.
        boolean rebound = convertView != null;
        if (convertView == null) {
            viewHolder = getViewHolder(mContext, type);
            convertView = viewHolder.initView();
            convertView.setTag(R.id.home_list_view_holder, viewHolder);
        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.home_list_view_holder);
        }
        SearchVO searchVO = getItemAt(position);
        // A title row checks the next row's type, and getItemViewType returns 0 past the end, so a
        // title in the last row reads as the books title. Not-found, separator and unknown rows
        // get searchVO.getItem only when it is non-null.
        if (viewHolder instanceof SearchBookListViewHolder) {
            SearchBookListViewHolder holder = (SearchBookListViewHolder) viewHolder;
            // The keyword is set on every bind, so a recycled holder gets the current search text
            // rather than keeping an older one.
            holder.setKeyword(mKeyword);
            holder.loadData(searchVO);
            holder.setType(SearchBookListViewHolder.SEARCH_TYPE);
        } else if (viewHolder instanceof SearchStoryListViewHolder) {
            SearchStoryListViewHolder holder = (SearchStoryListViewHolder) viewHolder;
            holder.setKeyword(mKeyword);
            holder.loadData(searchVO);
            holder.setType(SearchStoryListViewHolder.SEARCH_TYPE);
        } else if (viewHolder instanceof SearchPopularListViewHolder) {
            SearchPopularListViewHolder holder = (SearchPopularListViewHolder) viewHolder;
            holder.setKeyword(mKeyword);
            holder.loadData(searchVO);
        } else if (viewHolder instanceof TitleViewHolder) {
            ((TitleViewHolder) viewHolder).setStories(getItemViewType(position + 1) == ITEM_VIEW_TYPE_STORY_LIST);
        } else if (searchVO != null && searchVO.getItem() != null) {
            viewHolder.loadData(searchVO.getItem());
        }
        if (rebound && (type == ITEM_VIEW_TYPE_BOOK_LIST || type == ITEM_VIEW_TYPE_STORY_LIST
                || type == ITEM_VIEW_TYPE_POPULAR_LIST)) {
            // UPWARD starts the row distance pixels below its place, DOWNWARD above it; with a
            // distance of 40 px and UPWARD, translationY goes from 40 to 0 over one second.
            float from = mDirection == UPWARD ? distance : -distance;
            ObjectAnimator.ofFloat(convertView, "translationY", from, 0).setDuration(1000).start();
        }
        return convertView;
    }

    /**
     * Row type of a position; 0 (unknown) past either end.
     */
    @Override
    public int getItemViewType(int position) {
        SearchVO searchVO = getItemAt(position);
        // Types outside 1 to 6, and positions past either end, map to 0, which getViewHolder
        // serves with UnkownViewHolder.
        if (searchVO == null || searchVO.getItemType() < ITEM_VIEW_TYPE_TITLE || searchVO.getItemType() > ITEM_VIEW_TYPE_SEP) {
            return 0;
        }
        return searchVO.getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // The count covers types 0 to 6, so every value getItemViewType returns is below it, as
        // ListView requires.
        return 7;
    }

    /**
     * This is static, so a holder can be made without an adapter; any type not listed, 0 included,
     * gets UnkownViewHolder.
     */
    public static BaseViewHolder getViewHolder(Context context, int type) {
        switch (type) {
            case ITEM_VIEW_TYPE_TITLE:
                return new TitleViewHolder(context);
            case ITEM_VIEW_TYPE_BOOK_LIST:
                return new SearchBookListViewHolder(context);
            case ITEM_VIEW_TYPE_STORY_LIST:
                return new SearchStoryListViewHolder(context);
            case ITEM_VIEW_TYPE_POPULAR_LIST:
                return new SearchPopularListViewHolder(context);
            case ITEM_VIEW_TYPE_NOT_FOUND:
                return new SearchNotFoundViewHolder(context);
            case ITEM_VIEW_TYPE_SEP:
                return new SepViewHolder(context);
            default:
                return new UnkownViewHolder(context);
        }
    }

    /**
     * Section title: the books section or the stories section, told by the rows that follow it.
     */
    static class TitleViewHolder extends BaseViewHolder {
        TextView textView;

        TitleViewHolder(Context context) {
            super(context);
        }

        @Override
        public View initView() {
            // textView is assigned only here, so setStories works only after initView, which
            // getView calls when it creates the holder.
            View view = View.inflate(mContext, R.layout.search_title_bar_layout, null);
            textView = (TextView) getChildView(view, R.id.title);
            return view;
        }

        void setStories(boolean stories) {
            textView.setText(stories ? "搜索到的故事" : "搜索到的绘本");
        }

        /**
         * Titles take no data; their text comes only from setStories.
         */
        @Override
        public void loadData(BaseVO vo) {
        }
    }
}
