/*
 * Binds one story or collection item into a search-result or downloaded-list row and routes taps
 * on it. loadData(SearchVO) stores the wrapper, delegates to loadData(BaseVO) to reset and fill
 * the row, then overlays download state. The bound StoryInfo is kept both in mStoryInfo and as a
 * tag on the cover, and the click handlers set up in initView read those. initView must run before
 * any loadData call, because loadData writes to the views it finds. The type field picks which
 * tracking event a row tap logs.
 */
package com.caldevio.kada.ui.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadItemType;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadStatusVO;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.StoryCollectionActivity;
import com.caldevio.kada.view.RoundProgressBar;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class SearchStoryListViewHolder extends BaseViewHolder {
    View view;

    RoundedImageView cover;
    TextView bookName;
    TextView bookAuthor;
    TextView bookAge;
    ImageView download;
    RoundProgressBar progressBar;
    View container;

    /**
     * Story currently bound to this row, or null after binding anything that is not a StoryInfo;
     * the download button does nothing while it is null.
     */
    StoryInfo mStoryInfo;

    /**
     * Time in milliseconds of the last click NoDoubleClickListener let through, shared by every
     * such listener on this holder.
     */
    private long lastClickTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted clicks in NoDoubleClickListener.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    public static final int SEARCH_TYPE = 0;
    public static final int DOWNLOAD_TYPE = 1;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    String keyword;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Left at its default of 0, this equals SEARCH_TYPE; a value other than SEARCH_TYPE or
     * DOWNLOAD_TYPE makes row taps log no event.
     */
    int type;

    public SearchStoryListViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.fragment_search_result, null);
        cover = (RoundedImageView) view.findViewById(R.id.cover);
        bookName = (TextView) view.findViewById(R.id.text_book_name);
        bookAuthor = (TextView) view.findViewById(R.id.text_author);
        bookAge = (TextView) view.findViewById(R.id.text_age);
        download = (ImageView) view.findViewById(R.id.download);
        progressBar = (RoundProgressBar) view.findViewById(R.id.progress);
        container = view.findViewById(R.id.container);
        // Returning false leaves the long press unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        view.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Reads the item stored on the cover by loadData(BaseVO); it stays null for rows
                // bound to a non-StoryInfo item, so such taps do nothing.
                Object o = cover.getTag(R.id.home_list_book_info);
                if (o != null && o instanceof StoryInfo) {
                    StoryInfo info = (StoryInfo) o;
                    // Type 1 opens the single-story player; any other type opens the collection
                    // screen, with the id narrowed to int.
                    if (info.getType() == 1) {
                        ListenActivity.startActivity(mContext, info, true);
                    } else {
                        StoryCollectionActivity.startActivity(mContext, (int) info.getId());
                    }
                    if (type == SEARCH_TYPE) {
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + info.getId(),  "clicksearchresult", TimeUtil.currentTime()));
                    } else if (type == DOWNLOAD_TYPE) {
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + info.getId(),  "clickdownloadeditemtoopen", TimeUtil.currentTime()));
                    }

                }
            }
        });

        download.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Ignores the tap when no story is bound.
                if (mStoryInfo != null) {
                    if (UserService.getInstance().isLogining()) {
                        DownloadManager.getInstance().download(mStoryInfo);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit(mStoryInfo.getId()+"",  "clicksearchresulttodownload", TimeUtil.currentTime()));
                    } else {
                        // The cast requires the Context given to the constructor to be an
                        // Activity, since it is used to launch login and override its transition.
                        Activity activity = (Activity) mContext;
                        // The negative button opens the login screen with its own enter and exit
                        // animations; the positive button only dismisses.
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setMessage("\n您还没有登录，登录以后才能下载哦")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    LoginOrRegisterActivity.startActivity(activity);
                                    activity.overridePendingTransition(R.anim.login_activity_enter, R.anim.login_activity_exit);
                                }
                            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                        // Skips showing the dialog while the activity is finishing, since
                        // attaching a window to an activity that is going away can fail.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }

                    }
                }
            }
        });
        return view;
    }


    public void loadData(SearchVO searchVO) {
        if (searchVO != null) {
            // Stores the wrapper under a different tag key from the one the click handler reads,
            // so it does not affect tap handling.
            cover.setTag(R.id.search_list_item, searchVO);

            // Must run before the status block below: it resets the download icon to visible and
            // the progress bar to hidden at 0, and the status block then overrides only what it
            // needs.
            loadData(searchVO.getItem());

            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            // Download state is applied only for a logged-in user; otherwise, or with no status,
            // the row keeps the reset state with the download icon showing. A completed download
            // hides both views, one in progress hides the icon and shows the bar, and any other
            // status leaves the reset state.
            if (downloadStatusVO != null && UserService.getInstance().isLogining()) {
                if (downloadStatusVO.isDownloadedComplete()) {
                    download.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress((int) downloadStatusVO.getProcess());
                } else if (downloadStatusVO.isDownloading()) {
                    download.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void loadData(List<BaseVO> data) {

    }

    @Override
    public void loadData(BaseVO baseVO) {
        // Clears every value from a previous binding first, so a reused row never keeps an old
        // story, tag or progress when the new item is null or not a StoryInfo.
        mStoryInfo = null;
        view.setTag(null);
        cover.setTag(R.id.home_list_book_info, null);
        download.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        if (baseVO != null && baseVO instanceof StoryInfo) {
            StoryInfo info = (StoryInfo) baseVO;
            mStoryInfo = info;
            // Row tag built from id and item type, e.g. id 42 gives a tag that starts with "42_"
            // followed by the value DownloadItemType returns.
            String vTag = info.getId() + "_" + DownloadItemType.itemType(info);
            view.setTag(vTag);

            cover.setCornerRadius(1);
            cover.setImageUrl(info.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            bookName.setText(info.getName());
            // A null or empty author blanks the field instead of leaving the previous row's text.
            if (info.getAuthor() != null && !info.getAuthor().equals("")) {
                bookAuthor.setText("作者：" + info.getAuthor());
            } else {
                bookAuthor.setText("");
            }

            bookAge.setText("适读年龄：" + info.getMinAge() + "-" + info.getMaxAge() + "岁");

            // Type 1 items get the single-story border and use story_margin_search for the top
            // padding; other items get the collection border and story_margin_top.
            if (info.getType() == 1) {
                cover.setBackgroundResource(R.drawable.listen_single_border1);
                cover.setPadding((int) mContext.getResources().getDimension(R.dimen.story_margin_left),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_search),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_search),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_search));
            } else {
                cover.setBackgroundResource(R.drawable.listen_collection_border);
                cover.setPadding((int) mContext.getResources().getDimension(R.dimen.story_margin_left),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_top),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_search),
                        (int) mContext.getResources().getDimension(R.dimen.story_margin_search));
            }

            // Set last, after all fields are filled, so the tap handler only sees fully bound
            // items.
            cover.setTag(R.id.home_list_book_info, info);
        }
    }

    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Example: with lastClickTime at 4000, a click at 4600 (gap 600) is dropped and one at
            // 5100 (gap 1100) runs onNoDoubleClick; lastClickTime moves only when a click is
            // accepted, so the gap is measured from the last accepted click.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }
}
