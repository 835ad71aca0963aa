package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;

import java.util.List;

/**
 * Builds one list row (initView) and binds data to it (loadData). Adapters keep the holder on the
 * row view and reuse it.
 */
public abstract class BaseViewHolder {

    protected Context mContext;

    public BaseViewHolder(Context context) {
        mContext = context;
    }

    public abstract View initView();

    public abstract void loadData(BaseVO vo);

    /**
     * Rows fed with a list show its first item; an empty or missing list binds null.
     */
    public void loadData(List<BaseVO> voList) {
        loadData(voList != null && voList.size() > 0 ? voList.get(0) : (BaseVO) null);
    }

    /**
     * Called when the list goes away. Holders that register for events or hold players release
     * them here.
     */
    public void recycle() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getChildView(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }
}
