/*
 * Renders one book row in search or downloaded results, with cover, title, author, age range and a
 * download control that reflects the item's download status. loadData(SearchVO) first calls
 * loadData(BaseVO), which resets the row and binds the BookInfo, and then lays the download status
 * over it, so the reset always comes before the status. Row taps open playback or a collection
 * depending on the info type and log an event chosen by type. Download taps start a download when
 * the user is logged in and otherwise offer the login screen in a dialog.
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
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadItemType;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadStatusVO;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.activity.BookCollectionActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.view.RoundProgressBar;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class SearchBookListViewHolder extends BaseViewHolder {
    RoundedImageView cover;
    TextView bookName;
    TextView bookAuthor;
    TextView bookAge;
    RoundProgressBar progressBar;
    View view;
    ImageView download;
    /**
     * Book bound by the last loadData(BaseVO); while it is null the download button does nothing.
     */
    BookInfo mBookInfo;
    View container;
    String keyword;
    /**
     * Either SEARCH_TYPE or DOWNLOAD_TYPE, deciding which event a row tap logs; any other value
     * logs nothing.
     */
    int type;
    public static final int SEARCH_TYPE = 0;
    public static final int DOWNLOAD_TYPE = 1;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SearchBookListViewHolder(Context context){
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
                // Row taps read the book from the cover's tag, not from mBookInfo;
                // loadData(BaseVO) sets both together.
                Object object = cover.getTag(R.id.home_list_book_info);
                if (object != null && object instanceof BookInfo) {
                    final BookInfo info = (BookInfo) object;
                    // Info type 1 opens playback for the single book, passing an empty uploader
                    // when none is set; any other type opens the collection screen by id.
                    if (info.getInfoType()==1){
                         PlaybackActivity.startActivity(mContext,info.getBookId(),info.getName(),
                                 info.getCoverUrl(),info.getExtFlag(),info.getDirection(),info.getType(),info.getUploadUser()!=null?info.getUploadUser():"");}
                    else{
                         BookCollectionActivity.startActivity(mContext,info.getId());}
                    if ( type == SEARCH_TYPE){
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit(info.getId()+"","clicksearchresult",TimeUtil.currentTime()));
                    }
                    else if(type == DOWNLOAD_TYPE){
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit(info.getId()+"","clickdownloadeditemtoopen",TimeUtil.currentTime()));
                    }
                }
            }
        });
        download.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (mBookInfo != null) {
                    // The download click is logged before the login check, so it is recorded even
                    // when the user is sent to log in instead.
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(mBookInfo.getId() + "","clicksearchresulttodownload",TimeUtil.currentTime()));
                    if(UserService.getInstance().isLogining()){
                        DownloadManager.getInstance().download(mBookInfo);}
                    else {
                        // The holder must have been built with an Activity context, or this cast
                        // throws.
                        final Activity activity = (Activity) mContext;
                        // The negative button opens the login screen with its own transition,
                        // while the positive button only dismisses the dialog.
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
                        // Showing a dialog for a finishing activity can fail for lack of a valid
                        // window, so it is skipped then.
                        if (!activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }

        });
        // Default state before any data is bound: download button shown, progress ring hidden.
        download.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        return view;
    }

    public void loadData(SearchVO searchVO){
        if (searchVO != null) {
            // The whole search item is kept under its own tag key, apart from the book tag that
            // the tap handler reads.
            cover.setTag(R.id.search_list_item, searchVO);
            loadData( searchVO.getItem());
            final DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
                // Status is shown only for a logged-in user; otherwise the reset done by
                // loadData(BaseVO) leaves the download button visible.
                if (downloadStatusVO != null&&UserService.getInstance().isLogining()){
                    // A finished download hides both controls and still copies the progress into
                    // the hidden ring; a download in progress shows the ring in place of the
                    // button, and any other status keeps the reset state.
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
        // Everything is reset first so nothing from the previously bound item survives, which also
        // holds when sourceData is null or not a BookInfo.
        mBookInfo = null;
        view.setTag(null);
        cover.setTag(R.id.home_list_book_info, null);
        download.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        if (sourceData != null && sourceData instanceof BookInfo) {
            final BookInfo info = (BookInfo) sourceData;
            mBookInfo = info;
            // The key is the id, an underscore and the download item type, e.g. id 42 gives "42_"
            // followed by that type, and it is stored on the row view.
            String key = info.getId() + "_" + DownloadItemType.itemType(info);
            view.setTag(key);
            cover.setImageUrl(info.getCoverUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            bookName.setText(info.getName());
            // A null, empty or whitespace-only author leaves the author line blank.
            if(info.getAuthor()!=null&&info.getAuthor().trim().length()>0){
                bookAuthor.setText("作者："+info.getAuthor());}
            else {
                bookAuthor.setText("");}
            // A max age of 0 blanks the age line; otherwise e.g. min 3 and max 6 show as 3-6
            // between the label and the unit.
            if (info.getMaxAge()!=0){
                bookAge.setText("适读年龄："+info.getMinAge()+"-"+info.getMaxAge()+"岁");}
            else {
                bookAge.setText("");}
            // Info type 1 gets equal padding on all four sides and a single-book background; other
            // types get the collection background with top and right padding only.
            if (info.getInfoType()==1){
                cover.setPadding((int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
                        (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
                        (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left),
                        (int)mContext.getResources().getDimension(R.dimen.grid_view_background_margin_left));
                cover.setBackgroundResource(R.drawable.books_two);
            }
            else{
                cover.setBackgroundResource(R.drawable.book_collection_bg);
                cover.setPadding(0,mContext.getResources().getDimensionPixelSize(R.dimen.view_padding),mContext.getResources().getDimensionPixelSize(R.dimen.view_padding),0);
            }
            // The tag is set last, so the tap handler finds a book only once the row is fully
            // bound.
            cover.setTag(R.id.home_list_book_info, info);
        }
    }

    /**
     * List binding does nothing for this row.
     */
    @Override
    public void loadData(List<BaseVO> sourceData){

    }

    /**
     * Every NoDoubleClickListener of this holder shares this timestamp, since it lives on the
     * outer object rather than in each listener.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;
    /**
     * Forwards a click only when more than 1000 ms have passed since the last forwarded one; e.g.
     * after a click at 5000 ms, one at 5900 ms is dropped and one at 6100 ms goes through.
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
