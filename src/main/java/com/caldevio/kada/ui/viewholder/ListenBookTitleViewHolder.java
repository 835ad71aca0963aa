/*
 * Drives the title bar of the listening category list. A tap on the bar posts PopWindowShowEvent
 * so a subscriber can open the category popup. A tap on the age label plays a short shrink
 * animation and then opens an age picker dialog. The chosen range is kept in ageType, copied to
 * the application-wide storyAgeType, saved to preferences and broadcast as
 * CategoryPopWindow.OnRefreshDoneEvent. The holder subscribes to that event too, so a change made
 * elsewhere also updates its label.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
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

public class ListenBookTitleViewHolder extends BaseViewHolder{

    TextView catetitle;
    TextView ageoption;
    private AgeOptionDialog mAgeOptionDialog;
    /**
     * The age filter now shown on the label. It is null until set from the application or the
     * dialog, and it is compared with incoming values so that repeated picks are ignored.
     */
    String ageType;
    ScaleAnimator scaleAnimator;

    public ListenBookTitleViewHolder(Context context) {
        super(context);
        // Registering this early means onEvent can run before initView, which is why onEvent
        // checks ageoption for null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView() {
        View backView = View.inflate(mContext, R.layout.cate_book_title_bar_layout, null);

        View itemView = getChildView(backView, R.id.container);
        itemView.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickcategorybutton", TimeUtil.currentTime()));
                EventBus.getDefault().post(new PopWindowShowEvent());
            }
        });
        ageoption=(TextView)getChildView(backView,R.id.age_option);
        // Restores the last filter from the application. When it is null or empty, the label keeps
        // its layout text and ageType stays null. Every value except the all-ages string gets the
        // age suffix, so "4-6" shows as "4-6岁".
        if(KaDaApplication.getInstance().storyAgeType!=null&&KaDaApplication.getInstance().storyAgeType.length()>0){
            ageType=KaDaApplication.getInstance().storyAgeType;
            if(ageType.equals("所有年龄")){
                ageoption.setText(ageType);
            }else{
                ageoption.setText(ageType+"岁");
            }
        }
        ageoption.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The animator is created once with a 0.8 scale and reused. The dialog opens only
                // when the 100 ms animation ends.
                if(scaleAnimator==null){
                    scaleAnimator=new ScaleAnimator(0.8F);
                }
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickstoryfilteragebutton", TimeUtil.currentTime()));
                        if (mAgeOptionDialog == null) {
                            mAgeOptionDialog = new AgeOptionDialog(mContext);
                            mAgeOptionDialog.setCanceledOnTouchOutside(true);
                            mAgeOptionDialog.setCallback(new AgeOptionDialog.DefaultCallback() {
                                @Override
                                public void onSelect(String age) {
                                    if(age.equals("所有年龄")){
                                        ageoption.setText(age);
                                    }else{
                                        ageoption.setText(age+"岁");
                                    }
                                    // Only a new value is stored, persisted and broadcast. This
                                    // holder also receives the posted event, but by then ageType
                                    // already matches, so its onEvent leaves the label alone.
                                    if(!age.equals(ageType)){
                                        ageType=age;
                                        KaDaApplication.getInstance().storyAgeType=ageType;
                                        PrefsManager.getInstance().putString("storyAgeType",ageType);
                                        EventBus.getDefault().post(new CategoryPopWindow.OnRefreshDoneEvent(ageType));
                                    }

                                }
                            });
                        }
                        // Maps the filter to a dialog row: "0-3" to 1, "4-6" to 2, "7-9" to 3, and
                        // anything else, including the all-ages string, to 0. With no filter, the
                        // dialog keeps its previous selection.
                        if(ageType!=null&&ageType.length()>0){
                            if(ageType.equals("0-3")){
                                mAgeOptionDialog.setSelectIndex(1);
                            }else  if(ageType.equals("4-6")){
                                mAgeOptionDialog.setSelectIndex(2);
                            }else  if(ageType.equals("7-9")){
                                mAgeOptionDialog.setSelectIndex(3);
                            }else{
                                mAgeOptionDialog.setSelectIndex(0);
                            }
                        }

                        mAgeOptionDialog.show();
                    }
                });
                scaleAnimator.setTarget(ageoption).setDuration(100).start();

            }
        });

        catetitle=(TextView)getChildView(backView,R.id.title);
        catetitle.setText("全部分类");

        ((ImageView) getChildView(backView, R.id.icon)).setImageResource(R.drawable.category_listen_icon);
        return backView;
    }

    @Override
    public void loadData(BaseVO vo) {

    }

    public static class PopWindowShowEvent{}


    /**
     * EventBus calls this for each OnRefreshDoneEvent. It skips the update before initView has
     * created the label, and also when the age equals the one shown. Otherwise it applies the same
     * suffix rule as the dialog.
     */
    public void onEvent(CategoryPopWindow.OnRefreshDoneEvent event){
        if(ageoption!=null){
            if(!event.getAgeType().equals(ageType)){
                ageType=event.getAgeType();
                if("所有年龄".equals(event.getAgeType())){
                    ageoption.setText(event.getAgeType());
                }else{
                    ageoption.setText(event.getAgeType()+"岁");
                }
            }

        }
    }
}
