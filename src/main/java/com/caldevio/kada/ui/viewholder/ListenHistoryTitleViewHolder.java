/*
 * Builds the tappable title bar above the listening history section. A tap records a
 * "clickallmystory" habit event and then opens ListenHistoryActivity through its static
 * StartActivity method. loadData does nothing because the bar shows no data, and setBackground
 * only recolours the curved background view.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.ListenHistoryActivity;
import com.caldevio.kada.view.BeisaierView;
import com.caldevio.utils.TimeUtil;

public class ListenHistoryTitleViewHolder extends BaseViewHolder {
    FrameLayout layout;
    ImageView icon;
    ImageView btn_history;
    BeisaierView beisaierView;


    public ListenHistoryTitleViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.cate_history_title_bar_layout, null);
        layout = (FrameLayout) getChildView(view, R.id.title_layout);
        icon=(ImageView) getChildView(view, R.id.icon);
        btn_history=(ImageView) getChildView(view, R.id.more);
        beisaierView= (BeisaierView) getChildView(view,R.id.beisaier_bg);

        // The habit event is tracked before the activity starts, stamped with
        // TimeUtil.currentTime().
        layout.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickallmystory", TimeUtil.currentTime()));
                ListenHistoryActivity.StartActivity(mContext);
            }
        });
        return view;
    }

    @Override
    public void loadData(BaseVO vo) {

    }

    /**
     * Requires initView to have run first, since beisaierView is null until the layout is
     * inflated.
     */
    public void setBackground(int color){
        beisaierView.setBackgroundColor(color);
    }
}
