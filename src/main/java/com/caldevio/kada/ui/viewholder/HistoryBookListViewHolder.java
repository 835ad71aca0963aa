/*
 * Builds a home-screen block of up to four reading-history book covers, laid out as two rows of
 * two square cells, and opens the playback screen when a cover is tapped. The constructor computes
 * a cell size from the screen. initView inflates the layout and gives every cover that size and a
 * click handler. loadData then binds ReadingHistory entries to the cells and hides the unused
 * ones. On a tap the cover shrinks briefly, its bitmap goes to the application object, the tap is
 * tracked, and playback starts from the cover's on-screen position; initView must run before
 * loadData.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryBookListViewHolder extends BaseViewHolder {

    /**
     * container and view are set only by initView, while mItemWidth and itemSpacing are fixed once
     * in the constructor.
     */
    ViewGroup container;
    View view;
    int mItemWidth;
    int itemSpacing;
    public float height;

    public HistoryBookListViewHolder(Context context) {
        super(context);
        int leftMargin = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
        int rightMargin = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
        int leftMargin2 = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_left);
        int rightMargin2 = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
        itemSpacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing2);

        // Uses the shorter side of the screen, so the cell size is the same in portrait and
        // landscape.
        int windowWidth = ScreenUtil.getScreenSize(mContext).x < ScreenUtil.getScreenSize(mContext).y ?
                ScreenUtil.getScreenSize(mContext).x : ScreenUtil.getScreenSize(mContext).y;
        // Four cells and three gaps share the width left after both margin pairs; for example a
        // 1080-pixel side with margins 20, 20, 10, 10 and spacing 10 gives (1080 - 60 - 30) / 4 =
        // 247, rounded down by integer division.
        mItemWidth = (int) (windowWidth - leftMargin - rightMargin - itemSpacing * 3 -leftMargin2 -rightMargin2)/4;
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.book_history_layout_four, null);
        container = (ViewGroup) getChildView(view,R.id.container);

        // Child 0 is the top row and every later index reads child 1, the bottom row.
        for(int i = 0; i < container.getChildCount(); i ++) {
            FrameLayout fl;
            if (i == 0){
                fl = (FrameLayout)container.getChildAt(0) ;
            } else {
                fl = (FrameLayout)container.getChildAt(1) ;
            }
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) fl.getLayoutParams();
            // A row holds two cells and one gap, so it is twice the cell width plus the spacing
            // wide, and one cell high.
            frameLayoutParams.width = mItemWidth * 2 + itemSpacing;
            frameLayoutParams.height = mItemWidth ;

            for(int j = 0; j < fl.getChildCount(); j++) {
                final FrameLayout fl2 = (FrameLayout) fl.getChildAt(j);
                final RoundedImageView cover = (RoundedImageView) fl2.getChildAt(0);
                FrameLayout.LayoutParams frameLayoutParams2 = (FrameLayout.LayoutParams) fl2.getLayoutParams();
                FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
                frameLayoutParams2.width = mItemWidth;
                frameLayoutParams2.height = mItemWidth ;
                // The cover is inset by story_margin inside its square cell.
                coverLayoutParams.width = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                coverLayoutParams.height = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);

                // The first cell of a row (even j) is pinned left and the second (odd j) right, so
                // the spare width sits between them.
                if((j + 1) % 2 == 0){
                    frameLayoutParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                } else if ((j + 1) % 2 == 1) {
                    frameLayoutParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                }

                fl2.setLayoutParams(frameLayoutParams2);
                cover.setLayoutParams(coverLayoutParams);

                // Each cover gets its own listener and so its own tap timer; the tag it reads
                // later is the one loadData attaches to this cover.
                cover.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        int[] location = new int[2];
                        // The position is captured before the scale animation, so the playback
                        // screen starts from the cover's unscaled place on screen.
                        cover.getLocationOnScreen(location);
                        // Pivot at the centre so the 0.8 scale shrinks the cover in place rather
                        // than toward a corner.
                        cover.setPivotX(cover.getWidth() / 2f);
                        cover.setPivotY(cover.getHeight() / 2f);
                        ScaleAnimator anim = new ScaleAnimator(0.8f);
                        anim.setTarget(cover)
                                .setDuration(100)
                                .animate();

                        anim.addAnimatorListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // With no image loaded, the placeholder bitmap is appended to the
                                // list the application already holds, or to a new one; otherwise
                                // the list is replaced by one holding only the cover's source
                                // bitmap, which needs the drawable to be a RoundedDrawable.
                                if(cover.getDrawable() == null) {
                                    List<Bitmap> bitmapList = KaDaApplication.getInstance().getBitmapList();
                                    if(bitmapList == null) {
                                        bitmapList = new ArrayList<Bitmap>();
                                    }
                                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.books_two);
                                    if(drawable != null && (drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null) {
                                        bitmapList.add(((BitmapDrawable) drawable).getBitmap());
                                    }
                                    KaDaApplication.getInstance().setBitmapList(bitmapList);
                                } else {
                                    List<Bitmap> bitmapList = new ArrayList<Bitmap>();
                                    bitmapList.add(((RoundedDrawable) cover.getDrawable()).getSourceBitmap());
                                    KaDaApplication.getInstance().setBitmapList(bitmapList);
                                }

                                // v is the clicked cover, so its tag holds the ReadingHistory
                                // bound by loadData.
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                                        ((ReadingHistory)v.getTag(R.id.home_list_book_info)).getBookId() + "" ,
                                        "clickheadreadinglist", TimeUtil.currentTime()
                                ));

                                // Passes the captured coordinates and cover width so playback can
                                // start from the cover's place; the current page is unboxed, and
                                // mContext must be a TabActivity for the transition override.
                                PlaybackActivity.BookLocation bookLocation = new PlaybackActivity.BookLocation(location[0], location[1], cover.getWidth());
                                PlaybackActivity.startActivity(
                                        mContext,
                                        (int) ((ReadingHistory)v.getTag(R.id.home_list_book_info)).getBookId(),
                                        ((ReadingHistory)v.getTag(R.id.home_list_book_info)).getCoverUrl(),
                                        ((ReadingHistory)v.getTag(R.id.home_list_book_info)).getReadCurrentPage().intValue(),
                                        bookLocation);
                                ((TabActivity)mContext).overridePendingTransition(0, 0);
                            }
                        });

                    }
                });

            }
        }
        return view;
    }

    @Override
    public void loadData(BaseVO data) {

    }

    @Override
    public void loadData(List<BaseVO> data) {
        // A null or empty list changes nothing, leaving every cell as it was.
        if(data != null && data.size() > 0) {
            int showNum=0;
            // At most four entries are shown, one per cell.
            if(data.size() > 4) {
                showNum = 4 ;
            } else {
                showNum = data.size() ;
            }
            for(int i = 0; i < showNum ; i ++) {
                // Entries that are not ReadingHistory are skipped, and their cell keeps its
                // previous content and visibility.
                if(data.get(i) instanceof ReadingHistory) {
                    final ReadingHistory readingHistory = (ReadingHistory) data.get(i);

                    FrameLayout fl;
                    // Indexes 0 and 1 go to the top row and 2 and 3 to the bottom row at position
                    // i - 2; for example i = 3 is the right cell of the bottom row.
                    if (i < 2){
                        ViewGroup v = (ViewGroup)container.getChildAt(0);
                        fl = (FrameLayout)v.getChildAt(i) ;
                    } else {
                        ViewGroup v = (ViewGroup)container.getChildAt(1);
                        fl = (FrameLayout)v.getChildAt(i - 2) ;
                    }
                    fl.setVisibility(View.VISIBLE);

                    RoundedImageView cover = (RoundedImageView) fl.getChildAt(0);
                    // The placeholder is set before the URL, so the book image shows while the
                    // cover loads.
                    cover.setDefaultImageResId(R.drawable.books_two);
                    cover.setImageUrl(readingHistory.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size), mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));

                    cover.setVisibility(View.VISIBLE);
                    // The click handler reads this tag to find the book to open.
                    cover.setTag(R.id.home_list_book_info,readingHistory);
                }
            }
            // Cells beyond the data count are emptied, hidden and untagged, so a shorter list
            // leaves none of the earlier books showing.
            for(int i = showNum ; i< 4 ; i++) {
                FrameLayout fl;
                if (i < 2){
                    ViewGroup v = (ViewGroup)container.getChildAt(0);
                    fl = (FrameLayout)v.getChildAt(i) ;
                } else {
                    ViewGroup v = (ViewGroup)container.getChildAt(1);
                    fl = (FrameLayout)v.getChildAt(i - 2) ;
                }
                RoundedImageView cover = (RoundedImageView) fl.getChildAt(0);
                cover.setImageBitmap(null);
                cover.setVisibility(View.GONE);
                fl.setVisibility(View.GONE);
                cover.setTag(R.id.home_list_book_info,null);
            }
        }
    }

    /**
     * container is null until initView runs, so an earlier call does nothing.
     */
    public void setBackground(int color) {
        if(container != null) container.setBackgroundColor(color);
    }

    /**
     * Drops any click that comes 1000 ms or less after the last accepted one; the timestamp
     * belongs to the listener instance, so each cover is throttled separately.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {
        public static final int MIN_CLICK_DELAY_TIME = 1000;
        private long lastClickTime = 0;

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }
}
