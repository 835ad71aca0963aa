/*
 * Shows an empty-state message for offline downloads, with a button that leads to downloading. The
 * button first plays a short press animation; once it ends, a logged-in user goes to the offline
 * download screen. Otherwise the login screen opens with a prompt and a target to continue to
 * after login.
 */
package com.caldevio.kada.ui.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.OfflineDownloadActivity;
import com.caldevio.utils.TimeUtil;

public class OfflineNoDataViewHolder extends BaseViewHolder {

	private TextView notFoundText;
    public OfflineNoDataViewHolder(Context context) {
        super(context);

    }

    @Override
    public View initView() {
    	View view = View.inflate(mContext, R.layout.offline_no_data_layout, null);
    	notFoundText = (TextView)view.findViewById(R.id.text_not_found);
    	notFoundText.setText("您还未下载任何内容\n请到离线下载中心或\n点击下方按钮进行下载吧");
    	final View set = view.findViewById(R.id.btn_setting);
    	// The action runs in onAnimationEnd, so it starts only after the 100 ms scale animation
    	// has finished.
    	set.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
               ScaleAnimator animator = new ScaleAnimator(0.8f);
               animator.setTarget(set).setDuration(100).start();
               animator.addAnimatorListener(new AnimatorListenerAdapter() {
            	   @Override
            	public void onAnimationEnd(Animator animation) {
            		   // Only logged-in users reach the download screen, and that path also
            		   // records a usage event.
            		   if (UserService.getInstance().isLogining()) {
           		        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickopendownloadedfromnobook", TimeUtil.currentTime()));
                	    OfflineDownloadActivity.startActivity(mContext);	
					} else {
						// This branch casts mContext to Activity for the transition animation, so
						// the holder must be created with an Activity context.
						LoginOrRegisterActivity.startActivity(mContext, "登录以后才可以进行离线下载哦", "kada://openofflinedownloadselectitem");
           		        ((Activity)mContext).overridePendingTransition(R.anim.login_activity_enter, R.anim.login_activity_exit);
					}
           	   }	
           }); 
            }
          });
        return view;
    }
    
    /**
     * The content is fixed, so the data argument is ignored.
     */
    @Override
    public void loadData(BaseVO data) {

    }
}
