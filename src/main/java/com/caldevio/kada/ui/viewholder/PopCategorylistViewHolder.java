/*
 * Shows a pop-up row of up to three square category tiles, sizes them from the screen width, and
 * opens the matching category list when a tile is tapped. The constructor computes one tile width,
 * initView applies it to every child of the container and wires the tap handlers, and
 * loadData(List) fills the first slots and hides the rest. Each bound Category travels on its
 * cover's tag, which is what the tap handler reads, so a tap does nothing until loadData has run.
 * The type field, set by the caller, picks between the book and story list screens.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.Category;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.ui.activity.CateBookListActivity;
import com.caldevio.kada.ui.activity.CateStoryListActivity;
import com.caldevio.kada.view.CategoryPopWindow;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;

public class PopCategorylistViewHolder extends BaseViewHolder {
    ViewGroup container;
    View view;
    int index;
    /**
     * Selects the screen opened on tap: 1 opens the book category list and 2 the story category
     * list; any other value only records the click.
     */
    int type;
    /**
     * Side length in pixels shared by every tile and its cover, fixed once in the constructor.
     */
    int mItemWidth;
    public void setType(int type) {
        this.type = type;
    }

    public PopCategorylistViewHolder(Context context){
        super(context);
        // Only the screen width feeds the tile size; e.g. a 1080 px screen with 40 px side margins
        // and a 20 px gap gives (1080 - 40 - 40 - 40) / 3 = 320 px, and the int cast drops any
        // fraction.
        int rightMargin = (int)mContext.getResources().getDimension(R.dimen.popwindow_margin_right);
        int leftMargin = (int) mContext.getResources().getDimension(R.dimen.popwindow_margin_left);
        int parentGap = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_spacing);
        int screenWidth = ScreenUtil.getScreenSize(mContext).x;
        int screenHeight = ScreenUtil.getScreenSize(mContext).y;
        // three items per row between the side margins and two gaps
        mItemWidth = (int)((screenWidth - leftMargin-rightMargin-parentGap*2)/3.0f);
    }

    @Override
    public View initView() {
        final View view = View.inflate(mContext,R.layout.listen_category_layout,null);
        container = (ViewGroup)getChildView(view,R.id.container);
        // Every child of the container must be a FrameLayout whose first child is the cover image,
        // or the casts below throw.
        for (int i = 0; i < container.getChildCount(); i ++){
            final FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
            final RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);

            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
            FrameLayout.LayoutParams imageViewParams = (FrameLayout.LayoutParams)cover.getLayoutParams();
            frameLayoutParams.width = mItemWidth;
            frameLayoutParams.height = mItemWidth;
            imageViewParams.width = mItemWidth;
            imageViewParams.height = mItemWidth;

            // Position within a row of three picks the gravity: indexes 0, 3, 6 go left, 1, 4, 7
            // center and 2, 5, 8 right; e.g. i = 4 gives (4+1)%3 = 2, so the center branch.
            if ((i+1)%3 == 0){
                frameLayoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL ;
            }
            else if ((i+1)%3 == 1){
                frameLayoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
            }
            else {
                frameLayoutParams.gravity = Gravity.CENTER|Gravity.CENTER_VERTICAL;
            }
            // Both params objects were changed in place, and setting them back makes the layout
            // apply the new size and gravity.
            frameLayout.setLayoutParams(frameLayoutParams);
            cover.setLayoutParams(imageViewParams);

            cover.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Only loadData sets this tag, and it clears it for hidden slots, so taps on
                    // an unbound or hidden tile do nothing.
                    final Object object = cover.getTag(R.id.listen_list_book_info);
                    if (object != null && object instanceof Category) {
                        final Category categoryInfo = (Category) object;
                        // The pivot sits at the tile's center so the press shrinks toward the
                        // middle rather than the top-left corner.
                        frameLayout.setPivotX(frameLayout.getWidth() / 2f);
                        frameLayout.setPivotY(frameLayout.getHeight() / 2f);
                        ScaleAnimator scaleAnimator = new ScaleAnimator(0.8f);
                        scaleAnimator.setTarget(frameLayout).setDuration(100).animate();
                        scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                            // Navigation waits for the 100 ms shrink to end, so the press feedback
                            // shows before the screen changes.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // A category id of -1 is swapped for a fixed substitute value
                                // before logging; every other id is logged as its decimal string.
                                UserHabitService.getInstance().track( UserHabitService.newUserHabit( (categoryInfo.getCategoryId()==-1?-10241024:categoryInfo.getCategoryId())+"" ,"clickcategoryselect",TimeUtil.currentTime()));
                                if ( type == 1){
                                    String ageType= KaDaApplication.getInstance().bookAgeType;
                                    // The hide event is posted before the list screen starts, so
                                    // the pop-up is told to close as navigation begins; the age
                                    // filter is the app-wide book value.
                                    EventBus.getDefault().post(new CategoryPopWindow.HidePopWindowEvent());
                                    CateBookListActivity.startActivity(mContext, categoryInfo,ageType);}
                                else if ( type == 2){
                                    String ageType=KaDaApplication.getInstance().storyAgeType;
                                    EventBus.getDefault().post(new CategoryPopWindow.HidePopWindowEvent());
                                    CateStoryListActivity.startActivity(mContext, categoryInfo,ageType);

                                }
                            }
                        });

                    }
                }
            });
        }
        return view;
    }

    /**
     * Single-item binding does nothing here; this holder is filled only through the list overload.
     */
    @Override
    public void loadData(BaseVO sourceData){
    }

    @Override
    public void loadData(List<BaseVO> sourceData){
        // A null or empty list leaves every slot as it was.
        if (sourceData!=null && sourceData.size()>0){
            // At most three categories are shown; e.g. a list of five fills slots 0 to 2, and a
            // list of two fills slots 0 and 1.
            int count = 3;
            if (sourceData.size()<=3){
                count = sourceData.size();
            }
            for (int i = 0 ; i< count; i++) {
                if (sourceData.get(i) instanceof Category) {
                    Category info = (Category) sourceData.get(i);
                    FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
                    frameLayout.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) frameLayout.getChildAt(1);
                    textView.setText(info.getCategoryName());
                    RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
                    // Id -1 gets grey text and a bundled image instead of a remote icon.
                    if (info.getCategoryId()==-1){
                        textView.setTextColor(Color.argb(255, 172, 172, 172));
                        cover.setImageResource(R.drawable.offline_download_category);}
                    else {
                        textView.setTextColor(Color.WHITE);
                        cover.setImageUrl(info.getIconUrl());}
                    cover.setVisibility(View.VISIBLE);
                    // Storing the Category on the cover is what lets the tap handler act for this
                    // slot.
                    cover.setTag(R.id.listen_list_book_info, info);
                }
            }

            // Slots from count onward are hidden and untagged; clearing both the image url and the
            // bitmap keeps an old picture from showing when the slot is reused.
            for (int i = count;i<container.getChildCount();i++){
                FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
                RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
                cover.setImageUrl(null);
                cover.setImageBitmap(null);
                cover.setVisibility(View.GONE);
                frameLayout.setVisibility(View.GONE);
                cover.setTag(R.id.listen_list_book_info,null);
            }
        }
    }

    /**
     * Drops any click that comes within 100 ms of the last accepted one, and each listener keeps
     * its own timestamp; e.g. after a click at 1000 ms, one at 1080 ms is ignored and one at 1150
     * ms passes, and since the test is strict a gap of exactly 100 ms is ignored too.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {
        public static final int MIN_CLICK_DELAY_TIME = 100;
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
