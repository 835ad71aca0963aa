/*
 * Shows recently read books as square cover images in a three-column grid; it sizes every cell
 * from the screen width once, at construction, and aligns each cover by column.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.ScreenUtil;

public class RecentReadBooksGridAdapter extends MyBaseAdapter<ReadingHistory> {

    private int mItemWidth;

    public RecentReadBooksGridAdapter(Context context) {
        super(context);
        int marginLeft = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
        int marginRight = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
        int spacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing);
        int screenWidth = ScreenUtil.getScreenSize(mContext).x;
        // Three equal cells share the width left after both margins and two gaps. Integer division
        // drops any remainder, so 1081 px of remaining width gives 360.
        mItemWidth = (screenWidth - marginLeft - marginRight - spacing * 2) / 3;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.book_gird_item_layout, null);
        }
        UrlImageView cover = (UrlImageView) BaseViewHolder.getChildView(convertView, R.id.cover);
        if (cover != null) {
            ReadingHistory bookReading = mItems.get(position);

            // Recycled cells get the new cover URL on every bind, so they do not keep a previous
            // book's image.
            cover.setImageUrl(bookReading.getCoverUrl());

            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cover.getLayoutParams();
            p.width = mItemWidth;
            p.height = mItemWidth;

            // Positions 0, 3 and 6 sit at the right edge, 1, 4 and 7 are centered, and 2, 5 and 8
            // sit at the left edge, which draws the outer columns of a three-column grid toward
            // the middle.
            if (position % 3 == 0) {
                p.gravity = Gravity.RIGHT;
            } else if (position % 3 == 1) {
                p.gravity = Gravity.CENTER;
            } else {
                p.gravity = Gravity.LEFT;
            }

            cover.setLayoutParams(p);
        }
        return convertView;
    }
}
