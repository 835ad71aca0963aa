/*
 * Lists medals in a grid below a header row that shows how many medals were earned. Tapping a
 * medal plays a short scale animation and then opens a MedalDialog for it. Data is read
 * synchronously from HonorService. reloadData refills the adapter from loadMedalList and refreshes
 * the count. It runs once on creation and again on each MedalListFetchedEvent or MedalGrantedEvent
 * that EventBus delivers between onCreate and onDestroy. Back-button and grid-item clicks pass
 * through inner debounce listeners that share one lastClickTime, and a scroll listener tells the
 * adapter which way the grid is moving.
 */
package com.caldevio.kada.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.service.HonorService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.fontinator.FontTextView;
import com.caldevio.kada.ui.adapter.HonorGridAdapter;
import com.caldevio.kada.ui.dialog.MedalDialog;
import com.caldevio.kada.view.HeaderGridView;
import com.caldevio.kada.view.HonorImageView;
import com.caldevio.kada.view.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HonorListActivity extends BaseActivity {
    public final static String TAG = HonorListActivity.class.getName();

    /**
     * Milliseconds; a click is accepted only when more than 1000 ms have passed since the last
     * accepted one, so a click exactly 1000 ms later is still ignored.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private HeaderGridView mGridView;


    private MedalDialog mMedalDialog;


    private FontTextView honorgot;

    public static final void startActivity(Context context) {
        Intent intent = new Intent(context, HonorListActivity.class);
        context.startActivity(intent);
    }


    private boolean scrollFlag = false;// 标记是否滑动
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置

    /**
     * Set when an item click starts the animation and cleared in onAnimationEnd, so further item
     * clicks are ignored until the current animation finishes.
     */
    private boolean medalIsClick;  //勋章点击动画是否正在进行

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honor_list);
        initViews();
        reloadData();
        // Registration follows the first reloadData, so events are handled only once the adapter
        // holds data; onDestroy unregisters to stop delivery to a finished activity.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void initViews() {

        View backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                HonorListActivity.this.finish();
            }
        });

        // The header is inflated without a parent and added to the grid below; it holds the
        // medal-count text that loadhonor updates.
        View handlerView = LayoutInflater.from(this).inflate(
                R.layout.honor_got, null);
        honorgot = (FontTextView) handlerView.findViewById(R.id.honor_got);
        mGridView = (HeaderGridView) findViewById(R.id.listview);
        mGridView.setOnItemClickListener(new NoDoubleItemClickListener() {
            @Override
            public void onNoDoubleClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (mAdapter != null && !medalIsClick) {

                    medalIsClick = true;

                    // The tapped cell is scaled to 1.2 over 100 ms, and the dialog is opened only
                    // from the end callback, so it appears after the animation.
                    ScaleAnimator scaleAnimator = new ScaleAnimator(1.2f);

                    scaleAnimator.setTarget(view)
                            .setDuration(100)
                            .animate();

                    scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            medalIsClick = false;
                            // HeaderGridView counts the header as a full row of numColumns
                            // positions, so the header cells are subtracted to get the adapter
                            // index. For example, with one header and 3 columns, positions 0 to 2
                            // are the header, and position 4 maps to adapter item 1; negative
                            // results are header taps and are skipped.
                            if (position - mGridView.getHeaderViewCount() * mGridView.getNumColumns() >= 0) {
                                Medal medalInfo = (Medal) mAdapter
                                        .getItemAt(position - mGridView.getHeaderViewCount() * mGridView.getNumColumns());
                                if (medalInfo != null) {

                                    // The application-wide bitmap list is reset and then replaced
                                    // with a new list. That list holds the tapped medal's source
                                    // bitmap only when the cell's first child is a HonorImageView
                                    // whose RoundedDrawable has one; otherwise it stays empty.
                                    KaDaApplication.getInstance().setBitmapList(null);

                                    List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

                                    HonorImageView honorImageView = null;

                                    // This relies on each grid cell being a FrameLayout whose
                                    // first child is the HonorImageView; any other layout would
                                    // make these casts throw.
                                    honorImageView = (HonorImageView) ((FrameLayout) view).getChildAt(0);

                                    if (null != honorImageView && null != honorImageView.getDrawable() && null != ((RoundedDrawable) honorImageView.getDrawable()).getSourceBitmap()) {
                                        mBitmapList.add(((RoundedDrawable) honorImageView.getDrawable()).getSourceBitmap());
                                    }

                                    KaDaApplication.getInstance().setBitmapList(mBitmapList);

                                    // The medal id is narrowed from its stored type to int for the
                                    // dialog constructor.
                                    mMedalDialog = new MedalDialog(HonorListActivity.this, (int) medalInfo.getMedalId(),
                                            medalInfo.getMedalUrl(), medalInfo.getName(),
                                            medalInfo.getReceive(), medalInfo.getDescription());
                                    mMedalDialog.show();
                                }
                            }
                        }
                    });

                }

            }
        });

        mAdapter = new HonorGridAdapter(this);

        // The header is added with isSelectable false, so it cannot be selected, but it still
        // occupies grid positions, which is why item positions are offset above.
        mGridView.addHeaderView(handlerView, null, false);
        mGridView.setAdapter(mAdapter);
        loadhonor();

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // scrollFlag is true only while the user drags or the grid flings, so onScroll
                // ignores calls made while the grid is idle, such as those after a data change.
                switch (scrollState) {
                    // 当不滚动时
                    case SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        break;
                    // 滚动时
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    // 滑动时
                    case SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                if (scrollFlag) {
                    // A larger first visible index means content moved up. For example, going from
                    // 0 to 3 sets UPWARD, and going back to 0 sets DOWNWARD.
                    // lastVisibleItemPosition changes only when the index differs, because the
                    // equal case returns early.
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        mAdapter.setDirection(HonorGridAdapter.UPWARD);
                        mGridView.invalidate();
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(HonorGridAdapter.DOWNWARD);
                        mGridView.invalidate();
                    } else {
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }

            }
        });

    }

    public void loadhonor() {

        long time;

        // The earned count comes from HonorService, not from the adapter's contents, so it can be
        // shown before the list loads.
        time = HonorService.getInstance().grantedModalNum();
        honorgot.setText("已获得" + time + "个勋章");
    }

    private HonorGridAdapter mAdapter;

    public void onEvent(HonorService.MedalListFetchedEvent event) {
        reloadData();
    }

    public void onEvent(HonorService.MedalGrantedEvent event) {
        reloadData();
    }

    public void reloadData() {
        // A null list leaves the grid empty after the clear, while the count is still refreshed.
        List<Medal> data = HonorService.getInstance().loadMedalList();
        mAdapter.clear();
        if (data != null) {
            mAdapter.addAll(data);
        }

        mAdapter.notifyDataSetChanged();
        loadhonor();
    }

    /**
     * Shared by both debounce listener classes, because inner classes read the activity's field. A
     * back tap within a second of an accepted medal tap is therefore ignored, and the reverse
     * holds too.
     */
    private long lastClickTime = 0;

    /**
     * Wraps the sound-playing click listener and forwards to onNoDoubleClick only when more than
     * MIN_CLICK_DELAY_TIME has passed since the last accepted click.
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

    /**
     * Item-click form of the same debounce: it uses the same lastClickTime and passes parent,
     * view, position and id through unchanged.
     */
    public abstract class NoDoubleItemClickListener extends KaDaApplication.OnItemClickWithSound {
        @Override
        public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(parent, view, position, id);
            }
        }

        public abstract void onNoDoubleClick(AdapterView<?> parent, View view, int position, long id);
    }

}
