/*
 * Shows one picture-book collection chosen by the int extra collectionId, which is 0 when the
 * extra is absent. onCreate builds a list whose non-selectable header holds the banner and the
 * book count, then loadData shows the cached collection or, if none is cached and the network is
 * reachable, requests it, writes the reply to the cache file and shows it. refreshView groups the
 * books into adapter rows of up to three, each book turned into a BookInfo through a synthetic
 * book-list entry.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookCollectionVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.BookVO;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.request.GetBookCollectItemRequest;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.HomeListAdapter;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture-book collection: its banner, its number of books and its books three to a row, as the
 * home list shows books (HomeListAdapter rows of CateBookListViewHolder, which open the reader).
 * The collection comes from the cache (BookService.loadCollectionFromCache) or else from the
 * server (GetBookCollectItemRequest), and is then cached where the download task caches it.
 */
public class BookCollectionActivity extends BaseActivity {

    public static final String EXTRA_COLLECTION_ID = "collectionId";

    private int collectionId;
    private TextView mTitle;
    private TextView mCount;
    private UrlImageView mBanner;
    private ListView mListView;
    private HomeListAdapter mAdapter;

    public static void startActivity(Context context, int collectionId) {
        Intent intent = new Intent(context, BookCollectionActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ID, collectionId);
        if (!(context instanceof Activity)) {
            // setFlags replaces any flags on the intent; the intent is new here, so the effect is
            // only to add NEW_TASK, which a non-Activity context needs.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_book_layout);
        // A missing extra gives 0, which is then used as is for the cache lookup and the request.
        collectionId = getIntent().getIntExtra(EXTRA_COLLECTION_ID, 0);

        mTitle = (TextView) findViewById(R.id.title);
        mListView = (ListView) findViewById(R.id.listview);
        View header = getLayoutInflater().inflate(R.layout.head_view_collection, mListView, false);
        mBanner = (UrlImageView) header.findViewById(R.id.image);
        mCount = (TextView) header.findViewById(R.id.textView);
        // Passing false for isSelectable keeps the header from taking clicks; the header also
        // shifts ListView positions by one relative to the adapter.
        mListView.addHeaderView(header, null, false);
        mAdapter = new HomeListAdapter(this);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                finish();
            }
        });
        loadData();
    }

    void loadData() {
        BookCollectionVO collectionVO = BookService.loadCollectionFromCache(collectionId);
        // A cached collection is shown without any request, so this method does not refresh it
        // from the server.
        if (collectionVO != null) {
            refreshView(collectionVO);
            return;
        }
        if (!KaDaApplication.isReachable()) {
            Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        GetBookCollectItemRequest request = new GetBookCollectItemRequest(collectionId, new Listener<BookCollectionVO>() {
            @Override
            public void onResponse(BookCollectionVO response) {
                if (response != null) {
                    // The reply is serialized and stored under the collect id carried in the reply
                    // itself, not under collectionId.
                    String json = new Gson().toJson(response, new TypeToken<BookCollectionVO>() {
                    }.getType());
                    FileUtils.saveStringToFile(json, BookService.cateCollectionItemFilePath(response.getCollectId()));
                    // The file is written even when the activity is closing; only the view update
                    // is skipped.
                    if (!isFinishing()) {
                        refreshView(response);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a message are dropped without a toast.
                if (!isFinishing() && error != null && error.getMessage() != null) {
                    Toast.makeText(BookCollectionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        KaDaApplication.getInstance().addToRequestQueue(request);
    }

    void refreshView(BookCollectionVO collectionVO) {
        mTitle.setText(collectionVO.getName());
        // The banner URL falls back to the cover URL when it is null or empty; with neither, the
        // image view keeps what it had.
        String bannerUrl = collectionVO.getBannerUrl() != null && collectionVO.getBannerUrl().length() > 0
                ? collectionVO.getBannerUrl() : collectionVO.getCoverUrl();
        if (bannerUrl != null && bannerUrl.length() > 0) {
            mBanner.setImageUrl(bannerUrl);
        }
        List<BookVO.Book> items = collectionVO.getItems();
        // The count is 0 when the collection has no item list.
        mCount.setText("共" + (items != null ? items.size() : 0) + "本绘本");

        // Three books to a row (home list row type 2).
        mAdapter.clear();
        // Example: 7 books give rows of 3, 3 and 1; the last, partial row is added after the loop.
        if (items != null) {
            Gson gson = new Gson();
            List<BaseVO> row = new ArrayList<BaseVO>();
            for (BookVO.Book book : items) {
                row.add(createInfoByBook(gson, book));
                if (row.size() == 3) {
                    mAdapter.add(newRow(row));
                    row.clear();
                }
            }
            if (row.size() > 0) {
                mAdapter.add(newRow(row));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    static HomeVO newRow(List<BaseVO> items) {
        HomeVO homeVO = new HomeVO();
        // This row type makes HomeListAdapter draw the row with its book-list view.
        homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
        homeVO.setItemList(items);
        return homeVO;
    }

    /**
     * A collection item is a book entry of a book list ({"type":1,"book":{...}}), made a BookInfo
     * the way the book lists make theirs.
     */
    static BookInfo createInfoByBook(Gson gson, BookVO.Book book) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", 1);
        entry.add("book", gson.toJsonTree(book));
        // The Gson round trip yields a BookVO of type 1 that wraps the book, which is the input
        // BookInfo.createInfoByBook takes.
        return BookInfo.createInfoByBook(gson.fromJson(entry, BookVO.class));
    }

    @Override
    protected void onDestroy() {
        // The adapter's resources are released before the activity goes.
        mAdapter.recycle();
        super.onDestroy();
    }
}
