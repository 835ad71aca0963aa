/*
 * Renders one popular-book row in search results, reusing the search result layout with only cover
 * and title filled. loadData(BaseVO) resets the row, puts the PopularBookVO on the cover tag and
 * converts it into a BookInfo kept for downloading. loadData(SearchVO) calls it and then shows the
 * download status for a logged-in user. Row taps always open playback and log the book id with the
 * search keyword, and download taps either start the download or ask the user to log in.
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
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.PopularBookVO;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadItemType;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadStatusVO;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.view.RoundProgressBar;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class SearchPopularListViewHolder extends BaseViewHolder {
    RoundedImageView cover;
    TextView bookName;
    TextView bookAuthor;
    TextView bookAge;
    RoundProgressBar progressBar;
    View view;
    ImageView download;
    /**
     * BookInfo converted from the bound PopularBookVO and used only by the download button; it is
     * null when no PopularBookVO is bound.
     */
    BookInfo mBookInfo;
    View container;
    /**
     * Appended as given to the logged row tap; string concatenation writes "null" if it was never
     * set.
     */
    String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public SearchPopularListViewHolder(Context context){
        super(context);
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.fragment_search_result, null);
        cover = (RoundedImageView) view.findViewById(R.id.cover);
        bookName = (TextView)view.findViewById(R.id.text_book_name);
        bookAuthor = (TextView)view.findViewById(R.id.text_author);
        bookAge = (TextView)view.findViewById(R.id.text_age);
        download = (ImageView)view.findViewById(R.id.download);
        progressBar = (RoundProgressBar) view.findViewById(R.id.progress);
        container = view.findViewById(R.id.container);
        view.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                Object object = cover.getTag(R.id.home_list_book_info);
                // Only a PopularBookVO tag opens playback, with the uploader falling back to an
                // empty string.
                if (object != null && object instanceof PopularBookVO) {
                    final PopularBookVO popularBookVO = (PopularBookVO) object;
                    PlaybackActivity.startActivity(mContext,popularBookVO.getBookId(),popularBookVO.getName(),
                            popularBookVO.getCoverUrl(), popularBookVO.getExtFlag(),popularBookVO.getDirection(),popularBookVO.getType(),popularBookVO.getUploadUser()!=null?popularBookVO.getUploadUser():"");
                        // The logged value is type=book&sourceid= followed by the book id, an
                        // ampersand and the keyword; e.g. id 7 and keyword q=cat give
                        // type=book&sourceid=7&q=cat.
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("type=book&sourceid="+popularBookVO.getBookId()+"&"+keyword,"clicksearchresult",TimeUtil.currentTime()));
                    }
                }
        });
        download.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (mBookInfo != null) {
                    // The download event is logged only after the download is requested for a
                    // logged-in user, so login prompts are not recorded.
                    if(UserService.getInstance().isLogining()){
                        DownloadManager.getInstance().download(mBookInfo);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit(mBookInfo.getId()+"","clicksearchresulttodownload",TimeUtil.currentTime()));}
                    else {
                        // Requires an Activity context; in the dialog the negative button leads to
                        // login and the positive one only closes it.
                        final Activity activity = (Activity) mContext;
                        AlertDialog alertDialog = new AlertDialog.Builder(activity).
                                setMessage("\n您还没有登录，登录以后才能下载哦").
                                setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LoginOrRegisterActivity.startActivity(activity);
                                        activity.overridePendingTransition(R.anim.login_activity_enter, R.anim.login_activity_exit);
                                    }
                                }).
                                setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).
                                create();
                        // Skipped while the activity is finishing, when the dialog has no valid
                        // window to attach to.
                        if (!activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }

        });
        download.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        return view;
    }

    public void loadData(SearchVO searchVO){
        if (searchVO != null) {
            cover.setTag(R.id.search_list_item, searchVO);
            // The base binding runs first and resets the controls, so the status below is applied
            // to a clean row.
            loadData( searchVO.getItem());
            final DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
                if (downloadStatusVO != null&&UserService.getInstance().isLogining()){
                    // A finished download hides both controls, a download in progress shows the
                    // ring in place of the button, and any other state keeps the reset.
                    if (downloadStatusVO.isDownloadedComplete()){
                        download.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setProgress((int)downloadStatusVO.getProcess());
                    }
                    else if (downloadStatusVO.isDownloading()){
                        download.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
        }
    }

    @Override
    public void loadData(BaseVO sourceData){
        // The reset comes before binding so a reused row keeps nothing from its previous item,
        // even for null or non-PopularBookVO data.
        mBookInfo = null;
        cover.setTag(R.id.home_list_book_info, null);
        view.setTag(null);
        download.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        view.setTag(null);
        if (sourceData != null && sourceData instanceof PopularBookVO) {
            final PopularBookVO popularBookVO = (PopularBookVO) sourceData;
            // Conversion gives the download manager a BookInfo, and the key below is built from
            // that converted info, not from the popular item.
            mBookInfo = BookInfo.createInfoByPopularBook(popularBookVO);
            final String key = mBookInfo.getId() + "_" + DownloadItemType.itemType(mBookInfo);
            view.setTag(key);
            cover.setImageUrl(popularBookVO.getCoverUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            cover.setTag(R.id.home_list_book_info, popularBookVO);
            bookName.setText(popularBookVO.getName());
            // Popular items show no author or age.
            bookAuthor.setText("");
            bookAge.setText("");
        }
    }

    /**
     * List binding does nothing for this row.
     */
    @Override
    public void loadData(List<BaseVO> sourceData){

    }

    /**
     * The timestamp lives on the holder, so every NoDoubleClickListener of one row shares the same
     * last-click time.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;
    /**
     * Forwards a click only when more than 1000 ms have passed since the last forwarded one; e.g.
     * clicks at 2000 ms and 2500 ms forward only the first.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {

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
