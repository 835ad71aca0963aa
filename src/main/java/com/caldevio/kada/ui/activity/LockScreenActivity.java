/*
 * Runs a lock-screen page that shows the clock, the date and the current story, with previous,
 * next and play controls that drive the shared ListenManager; sliding the page away finishes it.
 * The shown story is tracked by nowIndex into storyInfoList, both copied from ListenManager at
 * creation and then kept in step by the buttons, the play-state callback and EventBus refresh
 * events. A Timer ticks once a second and hands each tick to the activity's handler, which redraws
 * the clock. A visible floating window is hidden while the page is up and shown again on destroy
 * if playback is not paused.
 */
package com.caldevio.kada.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.FloatingWindowService;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.playback.ListenServiceBase;
import com.caldevio.kada.view.GraduallyTextView;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.kada.view.SildingFinishLayout;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends BaseActivity implements Handler.Callback {

    /**
     * Message code sent by the timer each second and handled in handleMessage to redraw the clock.
     */
    public static final int TIME_CHANGE_EVENT = 1;
    SildingFinishLayout container;
    private TextView    nowTime;
    private TextView    nowDate;
    private TextView    nowBookName;
    private RoundedImageView nowCover;
    private ImageView   prev;
    private ImageView   next;
    private ImageView   btnPlayMode;
    private ImageView   btnPlay;
    private GraduallyTextView hintView;
    ListenManager listenManager;
    /**
     * Position in storyInfoList of the story whose name and cover are shown.
     */
    int nowIndex;
    List<StoryInfo> storyInfoList;
    /**
     * Records whether the floating window was visible at creation, so onDestroy only reshows a
     * window this page hid.
     */
    boolean needShow;
    /**
     * Created with the activity and cancelled in onDestroy; a cancelled Timer cannot be scheduled
     * again.
     */
    Timer timer = new Timer();
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        // Android needs this flag to start an activity from a context that is not itself an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Lets this window show over the keyguard and dismiss it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_lock_screen);
        // Registration is needed for onEvent to receive refresh events; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        listenManager = ListenManager.getInstance(this);
        listenManager.addCallback(mPlayEventCallback);
        // Stays true from here until onDestroy sets it back to false.
        listenManager.isLockActivityRunning = true;
        nowIndex = listenManager.getCurrentIndex();
        storyInfoList = listenManager.getStoryList();
        initView();
        initData();
        updateDate();
        // First tick after one second, then every second; the task only posts a message, so the
        // views are not touched from the timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getHandler().sendEmptyMessage(TIME_CHANGE_EVENT);
            }
        },1000,1000);
        if(FloatingWindowService.getsInstance() != null && FloatingWindowService.getsInstance().isShow){
            needShow = true;
            FloatingWindowService.getsInstance().hide();
        }else{
            needShow = false;
        }
    }

    void initView() {
        container = (SildingFinishLayout) findViewById(R.id.container);
        nowTime = (TextView) findViewById(R.id.now_time);
        nowDate = (TextView) findViewById(R.id.now_date);
        nowBookName = (TextView) findViewById(R.id.name);
        nowCover = (RoundedImageView) findViewById(R.id.cover);
        prev = (ImageView) findViewById(R.id.prev);
        next = (ImageView) findViewById(R.id.next);
        btnPlay = (ImageView) findViewById(R.id.play_control);
        btnPlayMode = (ImageView) findViewById(R.id.play_mode);
        hintView = (GraduallyTextView) findViewById(R.id.hint_view);
        View layout = findViewById(R.id.layout);
        // Finishing on a completed slide is how the page is unlocked.
        container.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
                finish();
            }
        });
        container.setTouchView(layout);
        hintView.setText("向右滑动解锁");
    }

    void initData() {
        refreshView();
        prev.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Stops at the first story; resetting the start position to 0 makes the prepared
                // story play from its beginning rather than a saved position.
                if ((nowIndex - 1) >= 0) {
                    nowIndex = nowIndex - 1;
                    listenManager.setStartListenPosition(0);
                    listenManager.prepare(nowIndex);
                    refreshView();
                }
            }
        });
        next.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Stops at the last story, e.g. with 3 stories and nowIndex 2 the tap does
                // nothing.
                if ((nowIndex + 1) < storyInfoList.size()) {
                    nowIndex = nowIndex + 1;
                    listenManager.setStartListenPosition(0);
                    listenManager.prepare(nowIndex);
                    refreshView();
                }
            }
        });
        // Selected means playing; the button starts selected and each tap flips it and the player
        // together.
        btnPlay.setSelected(true);
        btnPlay.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (btnPlay.isSelected()) {
                    btnPlay.setSelected(false);
                    listenManager.setPause(true);
                    // Pauses, and posts a stop event so other listeners see the pause.
                    listenManager.pause(false);
                    EventBus.getDefault().post(new ListenActivity.StopListenBookEvent());
                } else {
                    btnPlay.setSelected(true);
                    listenManager.setPause(false);
                    // play is only called when the player is prepared and not already playing, so
                    // a second tap does not restart it.
                    if(listenManager.isReady && !listenManager.isPlaying()){
                        listenManager.play();
                    }
                    EventBus.getDefault().post(new ListenActivity.StartListenBookEvent(storyInfoList.get(nowIndex)));
                }
                refreshView();
            }
        });
    }

    void refreshView() {
        // Skips the update when the list is null or nowIndex is past its end, e.g. 3 stories and
        // nowIndex 3 leave the old name and cover in place.
        if (null != storyInfoList && storyInfoList.size() > nowIndex) {
            nowBookName.setText(storyInfoList.get(nowIndex).getName());
            nowCover.setImageUrl(storyInfoList.get(nowIndex).getCoverUrl(), getResources().getDimensionPixelSize(R.dimen.book_list_item_size), getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
        }
    }

    void updateDate() {
        Calendar calendar = Calendar.getInstance();
        // Pads minutes to two digits, e.g. 9 hours and 5 minutes shows as 9:05; the hour is not
        // padded.
        String min =  calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : "" + calendar.get(Calendar.MINUTE);
        nowTime.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + min);
        // Calendar.MONTH is zero-based
        nowDate.setText((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " + weekDay(calendar.get(Calendar.DAY_OF_WEEK)));
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to its label; any other
     * value gives an empty string.
     */
    String weekDay(int arg) {
        return 2 == arg ? "星期一" : 3 == arg ? "星期二" : 4 == arg ? "星期三" : 5 == arg ? "星期四":6 == arg ? "星期五":7 == arg ?"星期六":1 == arg ?"星期天":"";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint animation runs only while the page is in the foreground and stops in onPause.
        hintView.startLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        hintView.stopLoading();
    }

    /**
     * Left empty so the back key does nothing; the slide gesture is the way to leave.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean handleMessage(Message message) {
        // Only the clock tick is handled here; every message still goes on to the superclass
        // handler.
        switch (message.what){
            case TIME_CHANGE_EVENT: {
                updateDate();
                break;
            }
        }
        return super.handleMessage(message);
    }

    /**
     * Registered with ListenManager in onCreate and removed in onDestroy; only STATE_ENDED changes
     * this page's state, the others are just logged.
     */
    ListenManager.PlayEventCallback mPlayEventCallback = new ListenManager.PlayEventCallback() {
        @Override
        public void handleStateChanged(int state) {
            if (state == ListenServiceBase.STATE_PREPARING) {
                Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PREPARING");

            } else if (state == ListenServiceBase.STATE_BUFFERING) {
                Log.d("MediaServer-PlaybackActivity-Callback", "STATE_BUFFERING");

            } else if (state == ListenServiceBase.STATE_ENDED) {
                // On story end the index moves to the next story. After the last story the index
                // stays where it is, so the last story's views stay as they are.
                Log.d("MediaServer-PlaybackActivity-Callback", "STATE_ENDED");
                if (null != storyInfoList && (nowIndex + 1) < storyInfoList.size()) {
                    nowIndex++;
                }
                refreshView();
            } else if (state == ListenServiceBase.STATE_PLAYING) {
                Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PLAYING");

            } else if (state == ListenServiceBase.STATE_PAUSED) {
                Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PAUSED");

            }
        }

        @Override
        public void handleErrorOccured() {
            // Shown on any playback error; the current index and views are left unchanged.
            Toast.makeText(LockScreenActivity.this, "加载绘本音频失败", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no clock messages arrive after destroy.
        timer.cancel();
        EventBus.getDefault().unregister(this);
        listenManager.removeCallback(mPlayEventCallback);
        listenManager.isLockActivityRunning = false;
        // Reshows the floating window only if it was hidden by this page and playback is not
        // paused.
        if(needShow && !listenManager.isPause() && FloatingWindowService.getsInstance() != null){
            FloatingWindowService.getsInstance().show();
        }
    }

    /**
     * A null or empty list keeps the current list and a negative index keeps nowIndex, so an event
     * can update either part alone; refreshView ignores an index past the list's end.
     */
    public void onEvent(ListenActivity.OnRefreshViewEvent event) {
        if (null != event.getList() && event.getList().size() > 0) {
            storyInfoList = event.getList();
        }
        if (event.getPlayIndex() >= 0) {
            nowIndex = event.getPlayIndex();
        }
        refreshView();
    }
}
