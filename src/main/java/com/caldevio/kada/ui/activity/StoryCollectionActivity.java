/*
 * Reads a collection id and a "new" flag from the intent. For a new collection it first resets the
 * cached file and the new count. It then asks StoryService for the collection and, in the
 * callback, fills the header and splits the stories into rows of three for the inner adapter. The
 * adapter reads collectionId from the enclosing activity, both to build each row's holder and to
 * tell whether the story ListenManager reports as playing belongs to this collection. The adapter
 * keeps every holder it makes, so onDestroy can recycle them along with the rows.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryCollectionVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.ui.adapter.MyBaseAdapter;
import com.caldevio.kada.ui.viewholder.AlbumListenListViewHolder;
import com.caldevio.kada.view.UrlImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A story collection (album): its banner, its number of stories and its stories three to a row
 * (AlbumListenListViewHolder, whose covers open the player on that story of the collection). The
 * collection comes from the cache or the server (StoryService.loadCollection); a collection marked
 * new (it has new stories) is fetched again and its new mark in the listening history is cleared.
 */
public class StoryCollectionActivity extends BaseActivity {

    public static final String EXTRA_COLLECTION_ID = "collectionId";
    public static final String EXTRA_IS_NEW = "isNew";

    private int collectionId;
    private boolean isNew;
    private TextView mTitle;
    private TextView mCount;
    private UrlImageView mBanner;
    private ListView mListView;
    private CollectionAdapter mAdapter;

    /**
     * Opens the collection without the new-story handling in loadData.
     */
    public static void startActivity(Context context, int collectionId) {
        startActivity(context, collectionId, false);
    }

    public static void startActivity(Context context, int collectionId, boolean isNew) {
        Intent intent = new Intent(context, StoryCollectionActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ID, collectionId);
        intent.putExtra(EXTRA_IS_NEW, isNew);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; setFlags replaces other flags, and this fresh intent has none.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_collection);
        // The id is 0 when the extra is missing, and loadData still runs with it.
        collectionId = getIntent().getIntExtra(EXTRA_COLLECTION_ID, 0);
        isNew = getIntent().getBooleanExtra(EXTRA_IS_NEW, false);

        mTitle = (TextView) findViewById(R.id.title);
        mListView = (ListView) findViewById(R.id.listview);
        // The header is inflated against the list so its layout params fit, but not attached.
        // addHeaderView adds it, not selectable, before setAdapter; the adapter's own positions
        // still count rows from 0.
        View header = getLayoutInflater().inflate(R.layout.head_view_collection, mListView, false);
        mBanner = (UrlImageView) header.findViewById(R.id.image);
        mCount = (TextView) header.findViewById(R.id.textView);
        mListView.addHeaderView(header, null, false);
        mAdapter = new CollectionAdapter(this);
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
        if (isNew) {
            // The cached copy lacks the new stories.
            new File(StoryService.cateCollectionItemFilePath(collectionId)).delete();
            ListenHistory history = DatabaseManager.getInstance().listenhistoryDB().queryOne(collectionId);
            // getNewCount is an Integer, so null is checked before unboxing. The write and the
            // event happen only when the count is non-zero, so a collection already seen causes no
            // database write.
            if (history != null && history.getNewCount() != null && history.getNewCount() != 0) {
                history.setNewCount(0);
                DatabaseManager.getInstance().listenhistoryDB().refresh(history);
                EventBus.getDefault().post(new StoryService.ListenHistoryUpdatedEvent());
            }
        }
        StoryService.loadCollection(collectionId, new DefaultCallback<StoryCollectionVO>(this) {
            @Override
            public void onDataReceived(StoryCollectionVO collectionVO) {
                // The reply can arrive after the user has left, so views are not touched once the
                // activity is finishing; a null collection leaves the screen empty.
                if (!isFinishing() && collectionVO != null) {
                    refreshView(collectionVO);
                }
            }
        }, KaDaApplication.getInstance().getRequestQueue());
    }

    void refreshView(StoryCollectionVO collectionVO) {
        mTitle.setText(collectionVO.getName());
        // The banner falls back to the cover when it is null or empty; when both are empty the
        // image view is left as it was.
        String bannerUrl = collectionVO.getBannerUrl() != null && collectionVO.getBannerUrl().length() > 0
                ? collectionVO.getBannerUrl() : collectionVO.getCoverUrl();
        if (bannerUrl != null && bannerUrl.length() > 0) {
            mBanner.setImageUrl(bannerUrl);
        }
        List<StoryVO.Story> items = collectionVO.getItems();
        mCount.setText("共" + (items != null ? items.size() : 0) + "个故事");

        // Three stories to a row: 7 stories give rows of 3, 3 and 1.
        mAdapter.clear();
        if (items != null) {
            List<BaseVO> row = new ArrayList<BaseVO>();
            for (StoryVO.Story story : items) {
                // Each story is tied to this screen's collectionId, not to an id read from the
                // reply.
                row.add(StoryInfo.createInfoByStory(story, collectionId));
                if (row.size() == 3) {
                    mAdapter.add(row);
                    row = new ArrayList<BaseVO>();
                }
            }
            // Leftover stories form a last, short row; with 6 stories the row is empty here and
            // nothing is added.
            if (row.size() > 0) {
                mAdapter.add(row);
            }
        }
        // MyBaseAdapter does not notify on clear or add, so the list redraws only here; the clear
        // above lets a second reply replace the rows instead of adding to them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Recycling the adapter drops the rows and every holder it made.
        mAdapter.recycle();
        super.onDestroy();
    }

    /**
     * Rows of up to three stories, each shown by an AlbumListenListViewHolder.
     */
    class CollectionAdapter extends MyBaseAdapter<List<BaseVO>> {

        /**
         * Holds each holder made in getView exactly once, since holders are only created when no
         * view is recycled; recycle walks this list.
         */
        private final List<AlbumListenListViewHolder> viewHolders = new ArrayList<AlbumListenListViewHolder>();

        CollectionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumListenListViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new AlbumListenListViewHolder(mContext, collectionId);
                convertView = viewHolder.initView();
                convertView.setTag(R.id.album_list_view_holder, viewHolder);
                viewHolders.add(viewHolder);
            } else {
                viewHolder = (AlbumListenListViewHolder) convertView.getTag(R.id.album_list_view_holder);
            }
            List<BaseVO> row = getItemAt(position);
            viewHolder.loadData(row);
            // The story that plays now shows as playing.
            ListenManager listenManager = ListenManager.getInstance(mContext);
            // Only a story that is playing now and belongs to this collection is marked; a paused
            // story or one from another collection leaves the row in STOP_MODE.
            StoryInfo now = listenManager.getNowStory();
            int index = -1;
            if (now != null && listenManager.isPlaying() && now.getCollectionId() == collectionId && row != null) {
                // With a row of ids 11, 12, 13 and story 12 playing, index becomes 1, so setMode
                // gets PLAY_MODE and 1.
                for (int i = 0; i < row.size(); i++) {
                    if (((StoryInfo) row.get(i)).getId() == now.getId()) {
                        index = i;
                    }
                }
            }
            // The mode is set on every bind, since a recycled holder may still show the mode of
            // the row it held before.
            viewHolder.setMode(index >= 0 ? AlbumListenListViewHolder.PLAY_MODE : AlbumListenListViewHolder.STOP_MODE, index);
            return convertView;
        }

        @Override
        public void recycle() {
            // The base call clears the rows and drops the list view; then each holder is recycled
            // and the list of holders is emptied.
            super.recycle();
            for (AlbumListenListViewHolder viewHolder : viewHolders) {
                viewHolder.recycle();
            }
            viewHolders.clear();
        }
    }
}
