/*
 * Shows one story cover in the listening list, with a play toggle that spins the cover while the
 * story plays. loadData stores the StoryInfo on a cover tag and the play button reads it back. The
 * rotation animator lives on a second cover tag, so the click handler, startAnim, stopAnim and
 * both event handlers all act on the same animator. Play and stop are broadcast as ListenActivity
 * events through EventBus, and every registered holder reacts in its onEvent methods. The
 * constructor registers and recycle unregisters, so the two must stay paired.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.view.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ListenBookViewHolder extends BaseViewHolder {

    private RoundedImageView cover;
    private ImageView mPlayBtn;

    public ListenBookViewHolder(Context context) {
        super(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.listen_book_item, null);
        cover = (RoundedImageView) view.findViewById(R.id.listen_cover);
        mPlayBtn = (ImageView) view.findViewById(R.id.play_cover);
        mPlayBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                StoryInfo storyInfo = (StoryInfo) cover.getTag(R.id.listen_list_book_info);
                // Nothing happens until loadData has tagged a story with a non-zero id.
                if (mPlayBtn == null || storyInfo == null || storyInfo.getId() == 0) {
                    return;
                }
                // Reuses the tagged animator or creates it: rotation from 0 to 360 degrees over
                // 10000 ms, repeated forever at a linear rate, so the cover turns once every 10
                // seconds.
                Object tag = cover.getTag(R.id.listen_book_index_anim_listener);
                ValueAnimator animator = null;
                if (tag != null && tag instanceof ValueAnimator) {
                    animator = (ValueAnimator) tag;
                } else {
                    animator = ObjectAnimator.ofFloat(cover, "rotation", 0f, 360f);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setDuration(10000);
                    animator.setInterpolator(new LinearInterpolator());
                    cover.setTag(R.id.listen_book_index_anim_listener, animator);
                }
                // The button's selected state acts as the play flag. Playing posts
                // StartListenBookEvent, which this holder also receives, but its handler does
                // nothing because the flag is already set. Stopping uses cancel, which leaves the
                // cover at its current angle.
                if (!mPlayBtn.isSelected()) {
                    mPlayBtn.setSelected(true);
                    if (!animator.isRunning()) {
                        animator.start();
                    }
                    EventBus.getDefault().post(new ListenActivity.StartListenBookEvent(storyInfo));
                } else {
                    mPlayBtn.setSelected(false);
                    animator.cancel();
                    EventBus.getDefault().post(new ListenActivity.StopListenBookEvent());
                }
            }
        });

        return view;
    }

    @Override
    public void loadData(BaseVO vo) {
        if (vo != null && vo instanceof StoryInfo) {
            StoryInfo storyInfo = (StoryInfo) vo;
            // With a cover URL, the image loads without a fade at story_list_item_size for both
            // width and height; otherwise the default cover is shown. Input that is null or not a
            // StoryInfo leaves the holder unchanged.
            if (storyInfo.getCoverUrl() != null) {
                cover.setFadeIn(false);
                cover.setImageUrl(storyInfo.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size),
                        mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));
            } else {
                cover.setImageBitmap(null);
                cover.setImageResource(R.drawable.default_cover);
            }
            cover.setVisibility(View.VISIBLE);
            // The play button's click handler reads the story back from this tag.
            cover.setTag(R.id.listen_list_book_info,storyInfo);
        }
    }

    @Override
    public void loadData(List<BaseVO> baseVO) {

    }

    /**
     * Sets the playing look without posting an event. If no click has created the animator yet, it
     * is created here.
     */
    public void startAnim() {
        mPlayBtn.setSelected(true);
        Object tag = cover.getTag(R.id.listen_book_index_anim_listener);
        ValueAnimator animator = null;
        if (tag != null && tag instanceof ValueAnimator) {
            animator = (ValueAnimator) tag;
        } else {
            animator = ObjectAnimator.ofFloat(cover, "rotation", 0f, 360f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(10000);
            animator.setInterpolator(new LinearInterpolator());
            cover.setTag(R.id.listen_book_index_anim_listener, animator);
        }
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopAnim() {
        mPlayBtn.setSelected(false);
        Object tag = cover.getTag(R.id.listen_book_index_anim_listener);
        ValueAnimator animator = null;
        if (tag != null && tag instanceof ValueAnimator) {
            animator = (ValueAnimator) tag;
        } else {
            animator = ObjectAnimator.ofFloat(cover, "rotation", 0f, 360f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(10000);
            animator.setInterpolator(new LinearInterpolator());
            cover.setTag(R.id.listen_book_index_anim_listener, animator);
        }
        // Unlike cancel, end moves the rotation to its final value of 360 degrees before stopping.
        animator.end();
    }

    /**
     * Reacts only when this button is not already selected. If no animator exists yet, the button
     * becomes selected but the cover does not spin.
     */
    public void onEvent(ListenActivity.StartListenBookEvent startListenBookEvent) {
        if (!mPlayBtn.isSelected()) {
            mPlayBtn.setSelected(true);
            Object tag = cover.getTag(R.id.listen_book_index_anim_listener);
            ValueAnimator animator;
            if (tag != null && tag instanceof ValueAnimator) {
                animator = (ValueAnimator) tag;
                if (!animator.isRunning()) {
                    animator.start();
                }
            }
        }
    }

    /**
     * Mirrors the start handler and cancels only a running animator, so the cover keeps its angle.
     */
    public void onEvent(ListenActivity.StopListenBookEvent stopListenBookEvent) {
        if (mPlayBtn.isSelected()) {
            mPlayBtn.setSelected(false);
            Object tag = cover.getTag(R.id.listen_book_index_anim_listener);
            ValueAnimator animator;
            if (tag != null && tag instanceof ValueAnimator) {
                animator = (ValueAnimator) tag;
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        EventBus.getDefault().unregister(this);
    }
}
