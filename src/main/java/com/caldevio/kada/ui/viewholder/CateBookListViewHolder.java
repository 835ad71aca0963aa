/*
 * Lays out a row of up to three book covers in preset frames and opens a book or a collection when
 * one is tapped. The constructor sizes each square item from the shorter screen side, and initView
 * sizes the frames and wires the clicks. loadData binds the first three books and settles the new
 * badge against reading history. initView must run before loadData or startAnim. A tap plays a
 * short scale animation and only then reads the BookInfo from the frame's tag: a type 1 book posts
 * a DoReadingBookEvent, and any other type opens BookCollectionActivity.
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
import com.caldevio.kada.ui.tabfragment.MainFragment;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CateBookListViewHolder extends BaseViewHolder {
	View view;
	int mItemWidth;
	ViewGroup container;
	
	public CateBookListViewHolder(Context context) {
		super(context);
		int marginLeft = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
		int marginRight = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
		int margin6Left = (int) mContext.getResources().getDimension(R.dimen.view_margin_left);
		int margin6Right = (int) mContext.getResources().getDimension(R.dimen.view_margin_right);
		int viewSpacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing2);
		int columnCount = 3;  //设置为3列
		// Using the shorter screen side keeps the item width the same in landscape.
		int width = ScreenUtil.getScreenSize(mContext).x;
		int height = ScreenUtil.getScreenSize(mContext).y;
		if(width < height)
		{
			width = ScreenUtil.getScreenSize(mContext).x;
		}
		else
		{
			width = ScreenUtil.getScreenSize(mContext).y;
		}
		// Example: a 1080 px short side, 20 px outer margins, 10 px inner margins and 12 px
		// spacing give (1080-20-20-24-10-10)/3 = 332 px.
		mItemWidth = (int)((width - marginLeft - marginRight - viewSpacing * (columnCount - 1) - margin6Left - margin6Right) / (float)columnCount);
	}
	
	@Override
	public void loadData(BaseVO vo) {
	}

	@Override
	public void loadData(List<BaseVO> list) {
		// A null or empty list leaves the frames untouched.
		if (list != null && list.size() > 0) {
			int j = 0;
			if(list.size() > 3) {
				j = 3;
			} else {
				j = list.size();
			}
			for (int i = 0; i < j; i++) {
				// The first three elements must be BookInfo, or the cast fails.
				BookInfo bookInfo = (BookInfo)list.get(i);
				FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
				frameLayout.setVisibility(View.VISIBLE);
				RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
				ImageView newIcon = (ImageView)frameLayout.getChildAt(1);
				cover.setImageUrl(bookInfo.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
						mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cover.getLayoutParams();
				layoutParams.setMargins(0, (int)mContext.getResources().getDimension(R.dimen.story_margin),
						(int)mContext.getResources().getDimension(R.dimen.story_margin), 0);
				// A new book shows the badge only when it has no history entry, and the isNew flag
				// is cleared in every other case.
				if(bookInfo.isNew()) {
					Object historyEntry = DatabaseManager.getInstance().historyDB().queryOne(bookInfo.getId());
					if(historyEntry == null) {
						newIcon.setVisibility(View.VISIBLE);
					} else {  //此时应该把hasnew的标记改了
						bookInfo.setIsNew(false);
						newIcon.setVisibility(View.GONE);
					}
				} else {
					bookInfo.setIsNew(false);
					newIcon.setVisibility(View.GONE);
				}

				// Type 1 books get even padding on a books_two backdrop; other types get a
				// collection backdrop with padding on the top and right only.
				if (bookInfo.getInfoType() == 1) {
					cover.setPadding((int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
							 (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
							 (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
							 (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left));
					cover.setBackgroundResource(R.drawable.books_two);
	            } else {
					cover.setBackgroundResource(R.drawable.book_collection_bg);
		            cover.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.view_padding),
		            		mContext.getResources().getDimensionPixelSize(R.dimen.view_padding), 0);
	            }
				// The click handler reads the book from this tag once its animation ends.
				frameLayout.setTag(R.id.home_list_book_info, bookInfo);
			}
			// Frames beyond the loaded count are blanked, hidden and untagged.
			for(int i = j; i < container.getChildCount(); i++){
				FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
				RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
				cover.setImageBitmap(null);
				frameLayout.setVisibility(View.GONE);
				frameLayout.setTag(R.id.home_list_book_info, null);
			}
		}
	}
	
	@Override
	public View initView() {
		view = View.inflate(mContext, R.layout.cate_book_list_layout, null);
		container = (ViewGroup)getChildView(view, R.id.container);
		// The row height is one item plus the extra layout height below the covers.
		container.getLayoutParams().height = (int) (mItemWidth + mContext.getResources().getDimension(R.dimen.grid_view_item_layout_height));
		for (int i = 0; i < container.getChildCount(); i++) {
			final FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
			final RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
			
			params.width = mItemWidth;
			params.height = mItemWidth;
			// Frames 0,3,… sit left with the left grid margin, 2,5,… sit right with the right
			// margin on both sides, and the rest are centred.
			if ((i+1) % 3 == 0) {
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				params.leftMargin = params.rightMargin = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_right);
			} else if ((i+1) % 3 == 1) {
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				params.leftMargin = (int) mContext.getResources().getDimension(R.dimen.grid_view_item_margin_left);
			} else {
				params.gravity = Gravity.CENTER;
			}
			frameLayout.setLayoutParams(params);
			frameLayout.setOnClickListener(new NoDoubleClickListener() {
				
				@Override
				public void onNoDoubleClick(final View v) {
					// The cover's screen position is taken when the tap is handled, before the
					// scale animation starts.
					int location[] = new int[2];
					cover.getLocationOnScreen(location);
					frameLayout.getChildAt(1).setVisibility(View.GONE);
					frameLayout.setPivotX(frameLayout.getWidth() / 2f);
					frameLayout.setPivotY(frameLayout.getHeight() / 2f);
					// Scales the frame to 0.8 over 100 ms; the navigation below waits for
					// onAnimationEnd.
					ScaleAnimator scaleAnimator = new ScaleAnimator(0.8f);
					scaleAnimator.setTarget(frameLayout).setDuration(100).animate();
					scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							// v is the tapped frame, which loadData tagged with its BookInfo.
							BookInfo bookInfo = (BookInfo)v.getTag(R.id.home_list_book_info);
							if (bookInfo.getInfoType() == 1) {
								// The application-wide bitmap list is reset on each tap. When the
								// cover has no drawable, the list is set to one that holds the
								// default cover bitmap.
								KaDaApplication.getInstance().setBitmapList(null);
								if(cover.getDrawable() == null) {
									List<Bitmap> list = KaDaApplication.getInstance().getBitmapList();
									if(list == null) {
										list = new ArrayList<Bitmap>();
									}
									Drawable drawable = mContext.getResources().getDrawable(R.drawable.default_cover);
									if((drawable != null) && (drawable instanceof BitmapDrawable) 
											&& (((BitmapDrawable)drawable).getBitmap() != null)) {
										list.add(((BitmapDrawable)drawable).getBitmap());
									}
									KaDaApplication.getInstance().setBitmapList(list);
								}
								BookService.saveBookInfoToLocal(bookInfo);
								// The event carries the cover width, the screen x and y captured
								// at tap time, and the cover drawable, or the frame background
								// when there is none.
								MainFragment.DoReadingBookEvent readingBookEvent = new MainFragment.DoReadingBookEvent(bookInfo, cover.getWidth(), 
										location[0], location[1], cover.getDrawable() == null ? frameLayout.getBackground() : cover.getDrawable());
								EventBus.getDefault().post(readingBookEvent);
				            } else {
				            	BookCollectionActivity.startActivity(mContext, bookInfo.getId()); 
				            }
							if(bookInfo.isNew()) {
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
	 * Animates every frame's translationY from StartY to 0 over 1000 ms, with all frames moving at
	 * once.
	 */
	public void startAnim(float StartY){
		for (int i = 0; i < container.getChildCount(); i++) {
			final FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
	        ValueAnimator anim = ObjectAnimator.ofFloat(frameLayout,"translationY",StartY,0f);
	        anim.setDuration(1000);
	        anim.start();
		}
    }
	
	/**
	 * Here the window is 1000 ms, so a tap within a second of the last accepted one is ignored.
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
