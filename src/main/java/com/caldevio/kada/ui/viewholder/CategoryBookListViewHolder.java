/*
 * Renders one row of up to three book covers inside a single container and reacts to taps on them.
 * The constructor derives a square cell size from the shorter screen side. initView sizes and
 * positions the cells and wires their click listeners. loadData fills cells from BookInfo items
 * and stores each item as a view tag. A tap shrinks the cell briefly, then reads that tag and
 * either posts a CateBookListReadEvent on EventBus for a single book or opens
 * BookCollectionActivity for a collection. initView must run before loadData or startAnim, since
 * both use container.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.ui.activity.BookCollectionActivity;
import com.caldevio.kada.ui.activity.CateBookListActivity;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CategoryBookListViewHolder extends BaseViewHolder {

    View view;
    ViewGroup container;
    /**
     * Side length in pixels of each square book cell. It is fixed at construction and used by
     * initView for both the cell size and the row height.
     */
    int mItemWidth;

    public CategoryBookListViewHolder(Context _c) {
        super(_c);
        int mGridViewItemLeft = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
        int mGridViewItemRight = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
        int mViewLeft = (int) mContext.getResources().getDimension(R.dimen.view_margin_left);
        int mViewRight = (int) mContext.getResources().getDimension(R.dimen.view_margin_right);
        int mGridViewItemSpace = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing2);
        // Uses the shorter of the two screen dimensions, so the cell size is the same whichever
        // way the device is held.
        int wid = ScreenUtil.getScreenSize(mContext).x < ScreenUtil.getScreenSize(mContext).y ? ScreenUtil
                .getScreenSize(mContext).x
                : ScreenUtil.getScreenSize(mContext).y;
        // Subtracts the outer margins, the view margins and the two gaps between three cells, then
        // splits the rest three ways with integer division. For example, width 1080 with margins
        // 10+10, gaps 20*2 and view margins 15+15 gives 990 / 3 = 330.
        mItemWidth = (wid - mGridViewItemLeft - mGridViewItemRight - mGridViewItemSpace * 2 - mViewLeft -
                mViewRight) / 3;
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.cate_book_list_layout, null);
        container = (ViewGroup) getChildView(view, R.id.container);
        // Row height is one cell side plus a fixed extra dimension, so the square cells fit with
        // room left over.
        container.getLayoutParams().height = (int) (mItemWidth + mContext.getResources().getDimension(R.dimen
                .grid_view_item_layout_height));
        // Each child of container is cast to a FrameLayout whose child 0 is the cover and child 1
        // the badge, and its layout params are cast to FrameLayout params; the casts throw if the
        // layout differs.
        for (int i = 0; i < container.getChildCount(); i++) {
            final FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
            final RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
            
            lp.width = mItemWidth;
            lp.height = mItemWidth;
            // Cells are placed by position modulo 3 inside one frame: index 0 hugs the left edge,
            // index 1 is centred and index 2 hugs the right edge, each with its own margin.
            if ((i + 1) % 3 == 0) {
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                lp.leftMargin = lp.rightMargin = (int) mContext.getResources().getDimension(R.dimen
                        .grid_view_item_margin_right);

            } else if ((i + 1) % 3 == 1) {
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                lp.leftMargin = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
            } else {
                lp.gravity = Gravity.CENTER;
            }
            frameLayout.setLayoutParams(lp);
            // A new listener is created for each cell, so each cell has its own double-tap window.
            frameLayout.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(final View v) {
                    // The cover's screen position is read before the press animation scales the
                    // cell, so the event carries the unscaled location.
                    final int location[] = new int[2];
                    cover.getLocationOnScreen(location);
                    // Hides the badge at once on tap; loadData decides again whether to show it on
                    // the next bind.
                    frameLayout.getChildAt(1).setVisibility(View.GONE);
                    // A pivot at the centre makes the scale shrink the cell toward its middle
                    // instead of its top-left corner.
                    frameLayout.setPivotX(frameLayout.getWidth() / 2f);
                    frameLayout.setPivotY(frameLayout.getHeight() / 2f);
                    ScaleAnimator scaleAnimator = new ScaleAnimator(0.8f);
                    scaleAnimator.setTarget(frameLayout)
                            .setDuration(100)
                            .animate();
  
                    // All work after the tap waits for the press animation to end.
                    scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            // v is the tapped cell, which loadData tagged with its BookInfo;
                            // loadData sets the tag to null on cells it hides.
                            BookInfo bookInfo = (BookInfo) v.getTag(R.id
                                    .home_list_book_info);
                            // An info type of 1 is handled as a single book to read; any other
                            // type is opened as a collection by its id.
                            if (bookInfo.getInfoType() == 1) {
                                // Resets the application's bitmap list. Then, only when the cover
                                // has no image yet, it puts the default cover's bitmap in a list.
                                // The bitmap is added only if the default drawable is a
                                // BitmapDrawable with a non-null bitmap.
                                KaDaApplication.getInstance().setBitmapList(null);
                                if (cover.getDrawable() == null) {
                                    List<Bitmap> list = KaDaApplication.getInstance().getBitmapList();
                                    if (list == null) {
                                        list = new ArrayList<>();
                                    }
                                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.default_cover);
                                    if (drawable != null && drawable instanceof BitmapDrawable &&
                                            ((BitmapDrawable) drawable).getBitmap() != null) {
                                        list.add(((BitmapDrawable) drawable).getBitmap());
                                    }
                                    KaDaApplication.getInstance().setBitmapList(list);
                                }
                                BookService.saveBookInfoToLocal(bookInfo);
                                // The event carries the book, the cover width, its screen x and y,
                                // and the cover drawable, falling back to the cell's background
                                // when the cover has none.
                                CateBookListActivity.CateBookListReadEvent readEvent = new CateBookListActivity
                                        .CateBookListReadEvent(bookInfo,
                                        cover.getWidth(), location[0], location[1], cover
                                        .getDrawable() == null ?
                                        frameLayout.getBackground() : cover.getDrawable());
                                EventBus.getDefault().post(readEvent);
                            } else {
                                BookCollectionActivity.startActivity(mContext,
                                        bookInfo.getId());
                            }
                            // Clears the new flag on the in-memory item only; the badge was
                            // already hidden when the tap started.
                            if (bookInfo.isNew()) {
                                bookInfo.setIsNew(false);
                            }
                        }
                    });
                }
            });
        }
        return view;
    }


    /**
     * Slides every cell from a vertical offset of i pixels back to its resting place over 1000 ms,
     * all cells at once; a negative i starts them above.
     */
    public void startAnim(final float i) {
        for (int m = 0; m < container.getChildCount(); m++) {
            FrameLayout frameLayout = (FrameLayout) container.getChildAt(m);
            ValueAnimator animator = ObjectAnimator.ofFloat(frameLayout, "translationY", i, 0).setDuration(1000);
            animator.start();
        }
    }

    @Override
    public void loadData(BaseVO vo) {

    }

    @Override
    public void loadData(List<BaseVO> voList) {
        // A null or empty list leaves the row as it was, including cells shown by an earlier bind.
        if (voList != null && voList.size() > 0) {
            // At most three items are shown; any beyond the third are ignored.
            int mSize = voList.size() > 3 ? 3 : voList.size();
            for (int i = 0; i < mSize; i++) {
                BookInfo bookInfo = (BookInfo) voList.get(i);
                FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
                frameLayout.setVisibility(View.VISIBLE);
                RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
                ImageView focus = (ImageView) frameLayout.getChildAt(1);
                // Requests the cover image at the book list item size in both dimensions.
                cover.setImageUrl(bookInfo.getCoverUrl(),
                        mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                        mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cover.getLayoutParams();
                lp.setMargins(0, (int) mContext.getResources().getDimension(R.dimen.story_margin), (int) mContext
                        .getResources()
                        .getDimension(R.dimen.story_margin), 0);

                // The badge shows only for a book flagged new that also has no record in the
                // history database under its id.
                if (bookInfo.isNew() && DatabaseManager.getInstance().historyDB().queryOne(bookInfo.getId()) == null) {
                    focus.setVisibility(View.VISIBLE);
                } else {
                    focus.setVisibility(View.GONE);
                }
                // Single books get even padding on all four sides over one background; collections
                // get a different background with padding only on top and right.
                if (bookInfo.getInfoType() == 1) {
                    cover.setPadding((int) mContext.getResources().getDimension(R.dimen
                                    .grid_view_background_margin_left),
                            (int) mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
                            (int) mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
                            (int) mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left));
                    cover.setBackgroundResource(R.drawable.books_two);
                } else {
                    cover.setBackgroundResource(R.drawable.book_collection_bg);
                    cover.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.view_padding), mContext
                            .getResources()
                            .getDimensionPixelSize(R.dimen.view_padding), 0);
                }
                // The click listener reads this tag back when the cell is tapped.
                frameLayout.setTag(R.id.home_list_book_info, bookInfo);
            }
            // Cells past the bound count are emptied and hidden. For example, with two items, cell
            // 2 loses its image and tag and goes GONE.
            for (int j = mSize; j < container.getChildCount(); j++) {
                FrameLayout frameLayout = (FrameLayout) container.getChildAt(j);
                RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
                cover.setImageBitmap(null);
                frameLayout.setVisibility(View.GONE);
                frameLayout.setTag(R.id.home_list_book_info, null);
            }
        }
    }

    /**
     * Drops taps that come within MIN_CLICK_DELAY_TIME ms of the last accepted one. lastClickTime
     * belongs to each listener instance, not to the holder.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {
        public static final int MIN_CLICK_DELAY_TIME = 1000;
        private long lastClickTime = 0;

        public abstract void onNoDoubleClick(View v);

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The test is strictly greater. With a tap accepted at 5000 ms, one at 6000 is dropped
            // and one at 6001 passes; dropped taps do not move the window.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }
    }
}
