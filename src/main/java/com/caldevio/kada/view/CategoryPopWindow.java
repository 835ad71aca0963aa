/*
 * Shows a full-screen popup listing story or book categories in rows of three, under a header that
 * holds a close button. show inflates the layouts, wires the list through initView and sizes it.
 * It then asks loadData for categories from cache, or from the server when the cache is empty and
 * the network is reachable, and the callback hands off to refreshcatogry, which regroups
 * categoryList into adapter rows. The type chosen in the constructor selects the book or story
 * service and the stored age filter, and hide notifies the DismissListener before closing the
 * popup.
 */
package com.caldevio.kada.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.PopWindowListAdapater;
import com.caldevio.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryPopWindow {
    public static final int TYPE_BOOK_CATEGORY = 1;
    public static final int TYPE_STORY_CATEGORY = 2;

    /**
     * Age filter label; replaced in the constructor by the value stored on the application for the
     * chosen type.
     */
    String ageType = "所有年龄";
    public static final String BOOK_AGE_TYPE = "bookAgeType";
    public static final String STORY_AGE_TYPE = "storyAgeType";


    int type;

    /**
     * Carries a chosen category and age filter; the one-argument constructor leaves category null.
     */
    public static class OnRefreshDoneEvent {
        public String getAgeType() {
            return ageType;
        }

        Category category;
        String ageType;

        public OnRefreshDoneEvent(String ageType) {
            this.ageType = ageType;
        }
        public OnRefreshDoneEvent(Category category, String ageType) {
            this.category = category;
            this.ageType = ageType;
        }

        public Category getCategory() {
            return category;
        }
    }
    /**
     * A separate class with the same fields as OnRefreshDoneEvent, so it can be told apart from it
     * by type alone.
     */
    public static class OnRefreshDoneEvent2 {
        public String getAgeType() {
            return ageType;
        }

        Category category;
        String ageType;

        public OnRefreshDoneEvent2(String ageType) {
            this.ageType = ageType;
        }
        public OnRefreshDoneEvent2(Category category, String ageType) {
            this.category = category;
            this.ageType = ageType;
        }

        public Category getCategory() {
            return category;
        }
    }

    public static class HidePopWindowEvent {

    }

    /**
     * Called once categories are available, synchronously from cache or later from the network.
     */
    public interface MyCallback {
        void refresh();
    }

    private PopupWindow popupWindow;

    private View parentView;
    private DismissListener dismissListener;

    private PopWindowListAdapater mAdapter;
    private View view;
    private View headview;
    private PullToRefreshListView listView;
    private View mainContainer;

    private ImageView btn_cancel;

    private Context mContext;
    /**
     * Categories backing the popup, null until loadData finds a cache or receives server data.
     */
    private List<Category> categoryList;

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }




    public CategoryPopWindow(View parentView, Context mContext, int type) {
        this.parentView = parentView;
        this.mContext = mContext;
        this.type = type;
        // Any type other than TYPE_BOOK_CATEGORY is treated as a story popup.
        if (type == TYPE_BOOK_CATEGORY) {
            ageType = KaDaApplication.getInstance().bookAgeType;
        } else {
            ageType = KaDaApplication.getInstance().storyAgeType;
        }

    }

    /**
     * Needs view and headview already inflated, which show does first; before that it does
     * nothing.
     */
    void initView() {
        if (view != null) {
            listView = (PullToRefreshListView) view.findViewById(R.id.listview);

            btn_cancel = (ImageView) headview.findViewById(R.id.cancel_btn);
            mAdapter = new PopWindowListAdapater(mContext, type);
            // The header is added before setAdapter, which older ListView versions require.
            listView.getRefreshableView().addHeaderView(headview);
            listView.setAdapter(mAdapter);

            // Pull-to-refresh gestures are turned off, so the list is filled only by loadData.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            btn_cancel.setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    hide();
                }
            });
        }

    }

    void loadData(final MyCallback callback) {
        // Book categories: a non-empty cache file is used at once; otherwise, only when the
        // network is reachable, they are fetched and the callback runs only for non-null data.
        // With no cache and no network nothing happens and the list stays empty.
        if (type == TYPE_BOOK_CATEGORY) {
            categoryList = FileUtils.loadFromFile(BookService.cateListCacheFilePath(), new TypeToken<List<Category>>() {
            });
            if (categoryList != null && categoryList.size() != 0) {
                if (callback != null) {
                    callback.refresh();
                }
            } else {
                if (KaDaApplication.isReachable()) {
                    BookService.loadCategory(new DefaultCallback<List<Category>>(mContext) {
                        @Override
                        public void onDataReceived(List<Category> data) {
                            if (data != null) {
                                categoryList = data;
                                if (callback != null) {
                                    callback.refresh();
                                }
                            }
                        }
                    }, KaDaApplication.getInstance().getRequestQueue());
                }

            }
        } else {
            // Story categories follow the same cache-then-network order through StoryService.
            categoryList = StoryService.loadCategoryFromCache();
            if (categoryList != null && categoryList.size() != 0) {
                if (callback != null) {
                    callback.refresh();
                }
            } else {
                if (KaDaApplication.isReachable()) {
                    StoryService.loadCategory(new DefaultCallback<List<Category>>(mContext) {
                        @Override
                        public void onDataReceived(List<Category> data) {
                            if (data != null) {
                                categoryList = data;
                                if (callback != null) {
                                    callback.refresh();
                                }
                            }
                        }

                        @Override
                        public void onException(String reason) {
                            super.onException(reason);
                        }
                    }, KaDaApplication.getInstance().getRequestQueue());
                }
            }
        }

    }

    /**
     * Requires initView to have run, since it uses mAdapter and listView.
     */
    void refreshcatogry() {
        if (categoryList != null) {
            mAdapter.clear();
            //下载的分类
            categoryList.add(new Category(-1, "已下载的"));
            // Groups categories three per adapter row. Example: 7 loaded plus the added entry make
            // 8, so rows close at indices 2 and 5 and the last 2 go into a final row after the
            // loop.
            List<BaseVO> infoList = new ArrayList<>();
            for (int i = 0; i < categoryList.size(); i++) {
                Category category = categoryList.get(i);
                infoList.add(category);
                if ((i + 1) % 3 == 0) {
                    HomeVO storyListHomeVO = new HomeVO();
                    storyListHomeVO.setItemType(PopWindowListAdapater.ITEM_VIEW_TYPE_CATEGORY_LIST);
                    storyListHomeVO.setItemList(infoList);
                    mAdapter.add(storyListHomeVO);
                    infoList.clear();
                }
            }
            // Flushes a last partial row of one or two categories.
            if (infoList.size() > 0) {
                HomeVO storyListHomeVO = new HomeVO();
                storyListHomeVO.setItemType(PopWindowListAdapater.ITEM_VIEW_TYPE_CATEGORY_LIST);
                storyListHomeVO.setItemList(infoList);
                mAdapter.add(storyListHomeVO);
            }
            mAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }
    }


    public void show(Activity context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflation must come before initView, which does nothing without view.
        view = inflater.inflate(R.layout.popwindow_layout, null);
        mainContainer = view.findViewById(R.id.main_container);

        headview = inflater.inflate(R.layout.popwindow_layout_headview, null);
        initView();
        // The Context from the constructor must be an Activity for these casts. Height is the
        // display height less popwindow_bottom_margin, e.g. 1920 minus 200 gives 1720, and the
        // params object is changed in place before the popup first lays out the list.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
        lp.height = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight()
            - (int) mContext.getResources().getDimension(R.dimen.popwindow_bottom_margin);
        Rect frame = new Rect();
        ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Kept in statusBarHeight; the popup offset below is computed separately, from the
        // Activity passed to show.
        statusBarHeight = frame.top;

        // On a cache hit this callback runs right away, before the popup exists, which works
        // because initView has already made the adapter.
        loadData(new MyCallback() {
            @Override
            public void refresh() {
                refreshcatogry();
            }
        });

        /** 获取状态栏高度 */
        Rect r = new Rect();
        Window w = context.getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        int Top = r.top;
        if (Top == 0) {// 获取状态栏高度失败的情况下设置一个默认值
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
            // If the system dimension is not found either, Top stays 0 and the popup starts at the
            // very top.
            if (resourceId > 0) {
                Top = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.BookShelf_bottom_DialogAnimation);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        // The non-null background set next lets outside touches and the back key close the popup;
        // that dismissal bypasses hide, so DismissListener is not told.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored at the top with a y offset of Top, so the popup begins below the status bar.
        popupWindow.showAtLocation(parentView, Gravity.TOP, 0, Top);

    }

    /**
     * Null until show has run.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void hide() {
        // Does nothing when the popup was never shown or is already closed; the listener is called
        // before dismiss.
        if (popupWindow != null && popupWindow.isShowing()) {
            if (dismissListener != null) {
                dismissListener.dimiss();
            }
            popupWindow.dismiss();
        }
    }

    int statusBarHeight;

    public interface DismissListener {
        void dimiss();
    }

    int mTotalScrollDistance;


    int mFirstVisibleBottom;
    int mFirstVisibleTop;
    int mFirstVisibleHeight;
    int mFirstVisibleItem;
    float distance;
    boolean scrollFlag;
    float mFirstlocation;
}
