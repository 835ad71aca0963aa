/*
 * Builds the category header with a filter button and an age selector, and keeps the age label in
 * step with the chosen age. Tapping the header logs a habit and posts PopWindowShowEvent. Tapping
 * the age label plays a press animation, then opens a lazily built AgeOptionDialog preselected
 * from ageType. Choosing a new age stores it in the application field and in preferences under
 * bookAgeType, then posts OnRefreshDoneEvent2. Because the constructor registers this holder with
 * EventBus, it also receives that event through onEvent. ageType is the state shared by the dialog
 * and the event path.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.ui.dialog.AgeOptionDialog;
import com.caldevio.kada.view.CategoryPopWindow;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CategoryTitleViewHolder extends BaseViewHolder {
    TextView catetitle;
    TextView ageoption;

    String mCategoryName = "分类筛选";

    public CategoryTitleViewHolder(Context _c) {
        super(_c);
        // Registration happens at construction, before initView, so onEvent can run before the
        // views exist; onEvent checks for that.
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.cate_book_title_bar_layout, null);
        View container = getChildView(view, R.id.container);
        container.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickbookfilterbutton", TimeUtil.currentTime()));
                EventBus.getDefault().post(new PopWindowShowEvent());
            }
        });

        /**年龄筛选**/
        ageoption = (TextView) getChildView(view, R.id.age_option);
        // The label starts from the application-wide age. When that is null or empty, the layout's
        // own text stays and ageType keeps its earlier value.
        if (KaDaApplication.getInstance().bookAgeType != null && KaDaApplication.getInstance().bookAgeType.length
                () > 0) {
            this.ageType = KaDaApplication.getInstance().bookAgeType;
            // The all-ages value is shown as is; any other value is a range and gets the age unit
            // appended, e.g. 4-6 becomes 4-6岁.
            if (ageType.equals("所有年龄")) {
                ageoption.setText(ageType);
            } else {
                ageoption.setText(ageType + "岁");
            }
        }

        ageoption.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // One animator is created on the first tap and reused afterwards.
                if (scaleAnimator == null) {
                    scaleAnimator = new ScaleAnimator(0.8f);
                }
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("",
                                "clickbookfilteragebutton", TimeUtil.currentTime()));
                        // The dialog and its callback are built on first use and kept for later
                        // taps.
                        if (mAgeOptionDialog == null) {
                            mAgeOptionDialog = new AgeOptionDialog(mContext);
                            mAgeOptionDialog.setCanceledOnTouchOutside(true);
                            mAgeOptionDialog.setCallback(new AgeOptionDialog.DefaultCallback() {
                                @Override
                                public void onSelect(String age) {
                                    // Choosing the age already in effect does nothing, so no
                                    // preference write or refresh event follows.
                                    if (!age.equals(ageType)) {
                                        ageType = age;
                                        KaDaApplication.getInstance().bookAgeType = ageType;
                                        PrefsManager.getInstance().putString("bookAgeType", ageType);
                                        EventBus.getDefault().post(new CategoryPopWindow.OnRefreshDoneEvent2(ageType));
                                    }
                                }
                            });
                        }
                        // Maps the three known ranges to dialog rows 1 to 3 and every other
                        // non-empty value, including the all-ages value, to row 0. A null or empty
                        // ageType leaves the dialog's earlier selection.
                        if (ageType != null && ageType.length() > 0) {
                            if (ageType.equals("0-3")) {
                                mAgeOptionDialog.setSelectIndex(1);
                            } else if (ageType.equals("4-6")) {
                                mAgeOptionDialog.setSelectIndex(2);
                            } else if (ageType.equals("7-9")) {
                                mAgeOptionDialog.setSelectIndex(3);
                            } else {
                                mAgeOptionDialog.setSelectIndex(0);
                            }
                        }
                        mAgeOptionDialog.show();

                    }
                });
                scaleAnimator.setTarget(ageoption)
                        .setDuration(100)
                        .start();
            }
        });
        catetitle = (TextView) getChildView(view, R.id.title);
        catetitle.setText("全部分类");
        return view;
    }

    private AgeOptionDialog mAgeOptionDialog;
    String ageType;

    public static class PopWindowShowEvent {

    }

    @Override
    public void loadData(BaseVO vo) {
    }

    @Override
    public void loadData(List<BaseVO> voList) {
    }

    ScaleAnimator scaleAnimator;

    /**
     * EventBus calls this for each OnRefreshDoneEvent2, including the one this holder posts, so
     * the label follows choices made here and elsewhere.
     */
    public void onEvent(CategoryPopWindow.OnRefreshDoneEvent2 event) {
        this.ageType = event.getAgeType();
        // ageoption is null until initView runs; ageType is still updated, so a later dialog
        // preselects the new age.
        if (ageoption != null) {
            if ("所有年龄".equals(event.getAgeType())) {
                ageoption.setText(event.getAgeType());
            } else {
                ageoption.setText(event.getAgeType() + "岁");
            }
        }
    }

}
