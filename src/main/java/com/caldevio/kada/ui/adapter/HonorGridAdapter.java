/*
 * Binds medals to cells of a three-column image grid. The constructor works out one square cell
 * size from the screen width, and getView reuses or inflates a cell. It then loads the medal image
 * into the cover, marks the cover selected when the medal was received, and sizes and aligns it by
 * column.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldevio.core.db.generator.Medal;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.ScreenUtil;

public class HonorGridAdapter extends MyBaseAdapter<Medal> {
    public static int UPWARD = 1;
    public static int DOWNWARD = 2;

    private int mDirection = UPWARD;
    private int mItemWidth;
    private float distance;

    public HonorGridAdapter(Context context) {
        super(context);
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 25 dp to pixels, plus 0.5; with a density of 2.0 this gives 25 * 2 + 0.5 =
        // 50.5.
        distance = 25 * scale + 0.5f;

        int marginLeft = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
        int marginRight = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
        int spacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing);
        int screenWidth = ScreenUtil.getScreenSize(mContext).x;
        // Integer division drops remainder pixels: a 1080 px screen with 30 px margins on each
        // side and 15 px spacing gives (1080 - 30 - 30 - 30) / 3 = 330.
        mItemWidth = (screenWidth - marginLeft - marginRight - spacing * 2) / 3;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.honor_grid_item_layout, null);
        }
        UrlImageView cover = (UrlImageView) BaseViewHolder.getChildView(convertView, R.id.cover);
        if (cover != null) {
            Medal medal = mItems.get(position);
            // The selected state follows whether the medal was received, so the cover's
            // state-dependent drawables can tell earned medals apart.
            cover.setSelected(medal.getReceive());
            cover.setImageUrl(medal.getMedalUrl());

            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cover.getLayoutParams();
            p.width = mItemWidth;
            p.height = mItemWidth;

            // Position modulo 3 picks the alignment: position 4 gives 1 and is centered, and
            // position 5 gives 2 and is left-aligned.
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

    public void setDirection(int direction) {
        this.mDirection = direction;
    }
}
