/*
 * Lays out BookInfo covers in a three-column grid and slides every view into place as it is bound.
 * The square cover size is computed once in the constructor from the screen width minus the side
 * margins and two column gaps. getView sets the cover URL, size and column gravity, then animates
 * translationY from a 25dp offset back to 0. The offset's sign comes from the direction set with
 * setDirection.
 */
package com.caldevio.kada.ui.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldevio.core.model.BookInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.ScreenUtil;

/**
 * 我的画书适配器
 */
public class BooksGridAdapter extends MyBaseAdapter<BookInfo> {

    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    private int mDirection = UPWARD;
    private int mItemWidth;
    private float distance;

    public BooksGridAdapter(Context context) {
        super(context);
        // 25dp in pixels plus 0.5, kept as a float. For example, density 2 gives 50.5.
        distance = context.getResources().getDisplayMetrics().density * 25 + 0.5f;

        int itemMarginLeft = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
        int itemMarginRight = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
        int itemSpacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing);
        int screenWidth = ScreenUtil.getScreenSize(mContext).x;
        // Integer division floors the result. For example, a 1080 screen with 30 + 30 margins and
        // 20 spacing gives (1080 - 60 - 40) / 3 = 326.
        mItemWidth = (screenWidth - itemMarginLeft - itemMarginRight - itemSpacing * 2) / 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.book_gird_item_layout, null);
        }

        UrlImageView cover = (UrlImageView) BaseViewHolder.getChildView(convertView, R.id.cover);
        // If the layout has no cover view, only the slide animation runs.
        if (cover != null) {
            BookInfo bookInfo = mItems.get(position);
            cover.setImageUrl(bookInfo.getCoverUrl());

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
            layoutParams.width = mItemWidth;
            layoutParams.height = mItemWidth;

            // position % 3 is the column. The first column aligns right, the middle centres, and
            // the last aligns left within its cell.
            if (position % 3 == 0) {
                layoutParams.gravity = Gravity.RIGHT;
            } else if(position % 3 == 1){
                layoutParams.gravity = Gravity.CENTER;
            } else {
                layoutParams.gravity = Gravity.LEFT;
            }
            cover.setLayoutParams(layoutParams);
        }

        float distance = this.distance;
        // UPWARD starts the view shifted down by distance so it moves up to rest. Any other value
        // starts it shifted up.
        if (mDirection == UPWARD ){
            distance = this.distance;
        }else
            distance = - this.distance;
        // Starts on every getView call, so recycled views animate again each time they are
        // rebound.
        ValueAnimator alpha = ObjectAnimator.ofFloat(convertView,"translationY", new float[]{distance,0});
        alpha.setDuration(1000);
        alpha.start();
        return convertView;
    }

    public int getmItemWidth() {
        return mItemWidth;
    }

    public void setDirection(int direction) {
        this.mDirection = direction;
    }
}
