/*
 * Binds a single row showing a cover image and up to three text lines for a popular book, a story
 * or a book. loadData checks the item's type in that order and uses the first match. It fills only
 * the fields that type has, clears the rest, and stores the item on the cover as a tag. Items of
 * any other type, and null, leave the row untouched.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.PopularBookVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.view.RoundedImageView;

import java.util.Calendar;
import java.util.List;

public class DownloadQueueListViewHolder extends BaseViewHolder {
    RoundedImageView cover;
    TextView bookName;
    TextView bookAuthor;
    TextView bookAge;
    View view;
    View container;

    String keyword;

    public DownloadQueueListViewHolder(Context _c) {
        super(_c);
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.fragment_search_result, null);
        cover = (RoundedImageView) view.findViewById(R.id.cover);
        bookName = (TextView) view.findViewById(R.id.text_book_name);
        bookAuthor = (TextView) view.findViewById(R.id.text_author);
        bookAge = (TextView) view.findViewById(R.id.text_age);
        container = view.findViewById(R.id.container);
        return view;
    }

    @Override
    public void loadData(BaseVO vo) {
        if (vo != null && vo instanceof PopularBookVO) {
            PopularBookVO bookInfo = (PopularBookVO) vo;
            cover.setImageUrl(bookInfo.getCoverUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            // The item is stored on the cover under home_list_book_info, the same key used by the
            // other holders.
            cover.setTag(R.id.home_list_book_info, bookInfo);
            bookName.setText(bookInfo.getName());
            // Text fields are set to empty rather than skipped, so a reused row does not keep the
            // previous item's author or age.
            bookAuthor.setText("");
            bookAge.setText("");

        } else if (vo != null && vo instanceof StoryInfo) {
            // Stories show only their cover; all three text lines are cleared.
            StoryInfo bookInfo = (StoryInfo) vo;
            cover.setImageUrl(bookInfo.getCoverUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            cover.setTag(R.id.home_list_book_info, bookInfo);
            bookName.setText("");
            bookAuthor.setText("");
            bookAge.setText("");

        } else if (vo != null && vo instanceof BookInfo) {
            BookInfo bookInfo = (BookInfo) vo;
            cover.setImageUrl(bookInfo.getCoverUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                    mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            cover.setTag(R.id.home_list_book_info, bookInfo);
            bookName.setText(bookInfo.getName());
            bookAuthor.setText(bookInfo.getAuthor());
            // Builds the age line from the minimum and maximum, e.g. 3 and 6 give 适读年龄：3-6岁.
            bookAge.setText("适读年龄：" + bookInfo.getMinAge() + "-" + bookInfo.getMaxAge() + "岁");
        }
    }

    @Override
    public void loadData(List<BaseVO> voList) {

    }


    /**
     * Kept on the holder, not on each listener, so every NoDoubleClickListener created in one
     * holder shares one 1000 ms window.
     */
    private long lastClickTime = 0;
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {

        public abstract void onNoDoubleClick(View v);

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // A tap passes only when more than MIN_CLICK_DELAY_TIME ms have elapsed since the last
            // accepted tap from any listener of this holder.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }
    }

}
