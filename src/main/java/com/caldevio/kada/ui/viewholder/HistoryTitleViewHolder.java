/*
 * Builds the tappable title bar above the reading history section. initView inflates the bar, and
 * a tap records a "clickallmybook" habit event and then opens ReadingHistoryActivity. The bar
 * shows no data, so both loadData overloads do nothing.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.ReadingHistoryActivity;
import com.caldevio.kada.view.BeisaierView;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.TimeUtil;

import java.util.List;

public class HistoryTitleViewHolder extends BaseViewHolder {

    FrameLayout layout;
    UrlImageView icon;
    BeisaierView beisaierView;
    TextView textView;
    ImageView btnHistory;
    public HistoryTitleViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.history_title_bar_layout, null);
        layout = (FrameLayout) getChildView(view, R.id.layout_title);
        beisaierView = (BeisaierView) getChildView(view,R.id.beisaier_bg);
        // The habit event is tracked before navigation and stamped with TimeUtil.currentTime();
        // OnClickWithSound handles the tap itself.
        layout.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickallmybook", TimeUtil.currentTime()));
                ReadingHistoryActivity.startActivity(mContext);
            }
        });
        return view;
    }

    @Override
    public void loadData(BaseVO vo) {
    }


    @Override
    public void loadData(List<BaseVO> listVO) {
    }

    /**
     * Only valid after initView, because beisaierView is null until the layout is inflated and
     * calling this earlier throws a NullPointerException.
     */
    public void setBackground(int color){
        beisaierView.setBackgroundColor(color);
    }
}
