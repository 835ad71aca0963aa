/*
 * Runs the book player screen: it loads a book's detail, lays the pages out in a FlipView through
 * PageAdapter, and drives narration, question sounds and reading reports from page changes.
 * onCreate reads the extras, starts the cover animation, asks for the shared PlaybackService and
 * calls loadData; showBook runs only after the detail has arrived and, for a book with questions,
 * after the question fetch has answered. Each page shown goes through onPageShown, which updates
 * the controls, posts reading events and calls startNarration. Narration is a chain of handler
 * messages: a start after beforeStop, a 200 ms position poll up to soundEnd, then a flip after
 * endStop. Each step is checked against mCurrentPosition, so a message for a page the reader has
 * left does nothing. mReleased is set once by release, from finish or onDestroy, and makes every
 * later callback return without touching views or services.
 */
package com.caldevio.kada.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.QuestionDetailInfo;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.image.DecryptImageLoader;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.ui.activity.BaseActivity;
import com.caldevio.kada.ui.activity.BookCollectionActivity;
import com.caldevio.kada.view.DecryptUrlImageView;
import com.caldevio.kada.view.LastPageLayout;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.kada.view.SmoothFrameLayout;
import com.caldevio.kada.view.UrlImageView;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import se.emilsjolander.flipview.FlipView;

/**
 * 绘本播放页. Opens a book by id, loads its detail (and its questions when extFlag has bit 16)
 * through BookService, the downloaded copy first, and shows it in a FlipView: the first page
 * (cover and title), one page per book page, one page per question, and the last page
 * (LastPageLayout with the recommended books). Each book page's narration is the part
 * soundBegin..soundEnd (milliseconds) of the book's one encoded sound file, played by
 * PlaybackService; beforeStop and endStop are waits in milliseconds before and after it. While
 * narration is on, the next page follows when a page's narration ends. Reading is reported to
 * BookService with its Start/PageChanged/Pause/StopReadingEvent, which feed the reading history,
 * the sync and the medals.
 */
public class PlaybackActivity extends BaseActivity implements Playback.Callback {

    public static final String TAG = PlaybackActivity.class.getName();

    /**
     * Keys of the intent extras written by the two startActivity helpers and by playRecommendBook;
     * onCreate reads them back with defaults of 0 or null.
     */
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_BOOK_COVER = "bookCover";
    public static final String EXTRA_EXT_FLAG = "extflag";
    public static final String EXTRA_DIRECTION = "direction";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_UPLOAD_USER = "uploadUser";
    public static final String EXTRA_BOOK_LOCATION = "bookLocation";
    public static final String EXTRA_RECOMMEND_BOOK_LIST = "recommendBookList";
    public static final String EXTRA_CURRENT_PAGE = "currentPage";

    /** extFlag bit of a book with questions (as DownloadBookTask tests it). */
    public static final int EXT_FLAG_QUESTION = 1 << 4;

    /**
     * Returned by pageType and used directly as the adapter's view types, so they must stay within
     * 0..3 to fit getViewTypeCount of 4.
     */
    private static final int TYPE_FIRST_PAGE = 0;
    private static final int TYPE_BOOK_PAGE = 1;
    private static final int TYPE_QUESTION_PAGE = 2;
    private static final int TYPE_LAST_PAGE = 3;

    /**
     * Codes handled in handleMessage. MSG_START_NARRATION and MSG_AUTO_FLIP carry the page
     * position in arg1, so the handler can drop them once that page is no longer shown.
     */
    private static final int MSG_START_NARRATION = 1;
    private static final int MSG_CHECK_POSITION = 2;
    private static final int MSG_AUTO_FLIP = 3;
    private static final int MSG_COVER_TRANSFORM_DONE = 4;

    /**
     * Period in ms of checkPosition while a page's narration plays. Narration can therefore run up
     * to about this much past the page's soundEnd before it is cut.
     */
    private static final int CHECK_POSITION_INTERVAL = 200;
    /** SmoothFrameLayout.startTransform runs for 3000 ms. */
    private static final int COVER_TRANSFORM_TIME = 3000;
    /**
     * Wait in ms between tapping a question option and flipping to the following page, so the
     * selected state is visible first.
     */
    private static final int OPTION_FLIP_DELAY = 800;

    /**
     * Where the tapped cover sat on screen, so the player can open from there.
     */
    public static class BookLocation implements Serializable {
        /**
         * Screen position in pixels of the tapped cover, as getLocationOnScreen gives it in
         * playRecommendBook, and the cover's width; startCoverTransform uses these as the start
         * geometry.
         */
        private float x;
        private float y;
        private int width;

        public BookLocation(float x, float y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Search results and hot books: opens the book at its first page.
     */
    public static void startActivity(Context context, int bookId, String name, String coverUrl, int extFlag,
                                     int direction, int type, String uploadUser) {
        // Extras not set here (current page, location, recommendations) fall back in onCreate to 0
        // or null, so the book opens at its first page with no cover animation and no
        // recommendations.
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_BOOK_NAME, name);
        intent.putExtra(EXTRA_BOOK_COVER, coverUrl);
        intent.putExtra(EXTRA_EXT_FLAG, extFlag);
        intent.putExtra(EXTRA_DIRECTION, direction);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_UPLOAD_USER, uploadUser);
        startActivity(context, intent);
    }

    /**
     * Reading history: opens the book at the page read last, growing from the cover's location.
     */
    public static void startActivity(Context context, int bookId, String coverUrl, int currentPage,
                                     BookLocation bookLocation) {
        // No name, flag or uploader is passed here. The first page takes the name and uploader
        // from the loaded detail, and onBookDetailLoaded combines the detail's own flag.
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_BOOK_COVER, coverUrl);
        intent.putExtra(EXTRA_CURRENT_PAGE, currentPage);
        // Without a location, startCoverTransform hides the cover container and the book shows as
        // soon as it loads.
        if (bookLocation != null) {
            intent.putExtra(EXTRA_BOOK_LOCATION, bookLocation);
        }
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // A context that is not an Activity, such as the application, has no task to launch into,
        // so Android requires FLAG_ACTIVITY_NEW_TASK for it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The activity itself; used as the inflater's context for every page view.
     */
    private Context mContext;

    /**
     * Copied from the intent in onCreate. The id must be positive, or the activity finishes before
     * any view is set up.
     */
    private int mBookId;
    private String mBookName;
    private String mBookCover;
    private int mExtFlag;
    private String mUploadUser;
    /**
     * FlipView position to open at. showBook falls back to 0 when this is outside 0..pageCount(),
     * so only the first page or a book page can be a start.
     */
    private int mStartPage;
    private BookLocation mBookLocation;
    private ArrayList<BookInfo> mRecommendBookList;
    /**
     * The last bitmap in the application's list, taken only when a location came with the intent.
     * It is shown both in the growing cover and on the first page.
     */
    private Bitmap mCoverBitmap;

    /**
     * Null until a detail with at least one page arrives; pageCount, getCount and onPageShown use
     * null to mean the book is not loaded yet.
     */
    private BookDetailInfo mDetailInfo;
    /**
     * Stays null for a book without questions or when the question fetch failed, which makes
     * questionCount 0 and leaves no question pages.
     */
    private QuestionDetailInfo mQuestionDetailInfo;
    /**
     * Set once in showBook. It gates the seek bar and flipToNext until the adapter is installed,
     * and keeps a late question callback from calling showBook a second time.
     */
    private boolean mBookShown = false;

    private FlipView mFlipView;
    private PageAdapter mAdapter;
    private LastPageLayout mLastPageLayout;
    /**
     * One loader per book id, handed to each book page's DecryptUrlImageView.
     */
    private DecryptImageLoader mImageLoader;
    /**
     * Produces the MD5-based file names that localOrRemote looks up in the book folder.
     */
    private final Md5FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator();

    private View mLoadingContainer;
    private View mLoadingProgress;
    private TextView mLoadingText;
    private View mControlLayout;
    private TextView mPlayControl;
    private SeekBar mSeekBar;
    private TextView mPageIndexText;
    private SmoothFrameLayout mCoverContainer;
    /**
     * True whenever no cover animation is running. It turns false when the cover starts growing
     * and true again on MSG_COVER_TRANSFORM_DONE.
     */
    private boolean mCoverTransformDone = true;

    /**
     * -1 until the first page is shown. Every delayed narration and flip step compares its own
     * position with this value before acting.
     */
    private int mCurrentPosition = -1;

    // narration
    private PlaybackService mPlaybackService;
    /**
     * Path of the book's encoded sound file, or null until prepareSoundFile finds or downloads it;
     * startNarration does nothing while it is null.
     */
    private String mSoundFile;
    /** Narration on (the play/pause button). */
    private boolean mNarrationOn = true;
    /** End (ms) of the narration playing now, or -1. */
    private int mPageSoundEnd = -1;
    /**
     * At most one question player exists at a time; stopQuestionSound releases it and sets this
     * back to null.
     */
    private MediaPlayer mQuestionPlayer;
    /**
     * Once true, it stays true: every async callback checks it, so nothing reaches views or
     * PlaybackService after release.
     */
    private boolean mReleased = false;

    // reading report
    private boolean mReadingStarted = false;
    /**
     * True between the PauseReadingEvent sent in onPause and the StartReadingEvent that onResume
     * sends again.
     */
    private boolean mReadingPaused = false;
    /**
     * After the StopReadingEvent, no page, pause or start event is posted any more.
     */
    private boolean mReadingStopped = false;
    /**
     * Set when the last page is shown and never cleared, so flipping back afterwards still reports
     * the book as finished.
     */
    private boolean mFinished = false;
    /**
     * Distinct book-page positions shown. Being a set, revisits count once: showing pages 1, 2, 3,
     * 2 gives a size of 3 for the StopReadingEvent.
     */
    private final Set<Integer> mReadPages = new HashSet<Integer>();
    /**
     * elapsedRealtime when the last page was entered (or when timing restarted after a pause), and
     * 0 while the reader is elsewhere.
     */
    private long mLastPageEnterTime = 0;
    /**
     * Milliseconds spent on the last page since the latest StartReadingEvent; closed intervals are
     * added in onPageShown, onPause and stopReading.
     */
    private long mStayInLastPageTime = 0;

    /**
     * Receives the shared service. The activity registers for its playback callbacks and starts
     * narration for the page already shown; that start does nothing if no page or sound file is
     * there yet.
     */
    private final PlaybackService.ServiceCallback mServiceCallback = new PlaybackService.ServiceCallback() {
        @Override
        public void handleServiceInstanced(PlaybackService sender) {
            // A player released before the service arrived does not keep it, so there is no
            // callback that release would have to remove.
            if (mReleased) {
                return;
            }
            mPlaybackService = sender;
            mPlaybackService.addCallback(PlaybackActivity.this);
            startNarration(mCurrentPosition);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        // A missing id reads as 0 and fails the check below.
        mBookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
        if (mBookId <= 0) {
            // finish runs release first. With reading not started and an id of 0, release posts no
            // event and cancels no request.
            finish();
            return;
        }
        mBookName = intent.getStringExtra(EXTRA_BOOK_NAME);
        mBookCover = intent.getStringExtra(EXTRA_BOOK_COVER);
        mExtFlag = intent.getIntExtra(EXTRA_EXT_FLAG, 0);
        mUploadUser = intent.getStringExtra(EXTRA_UPLOAD_USER);
        mStartPage = intent.getIntExtra(EXTRA_CURRENT_PAGE, 0);
        mBookLocation = (BookLocation) intent.getSerializableExtra(EXTRA_BOOK_LOCATION);
        // Unchecked cast. The list is present only when playRecommendBook started this player;
        // otherwise the last page gets null.
        mRecommendBookList = (ArrayList<BookInfo>) intent.getSerializableExtra(EXTRA_RECOMMEND_BOOK_LIST);
        // A caller that sends the cover's location appends the cover's bitmap to the
        // application's list.
        List<Bitmap> bitmapList = KaDaApplication.getInstance().getBitmapList();
        if (mBookLocation != null && bitmapList != null && bitmapList.size() > 0) {
            // The last element is the bitmap the starter added most recently.
            mCoverBitmap = bitmapList.get(bitmapList.size() - 1);
        }

        // The views must exist before startCoverTransform and loadData touch them.
        setContentView(R.layout.activity_player);
        initViews();
        startCoverTransform();

        // A book and a story do not play at the same time.
        EventBus.getDefault().post(new StoryService.BookStartPlayEvent());
        // Narration needs both this service and the sound file; whichever arrives second starts it
        // through startNarration.
        PlaybackService.get(mServiceCallback);
        loadData();
    }

    private void initViews() {
        // Bound to this book's id, so book page images go through the book-specific loader.
        mImageLoader = new DecryptImageLoader(KaDaApplication.getInstance().getRequestQueue(), mBookId);
        mFlipView = (FlipView) findViewById(R.id.flip_view);
        mAdapter = new PageAdapter();
        // Apart from showBook's direct call for page 0, this listener is what brings a shown page
        // into onPageShown.
        mFlipView.setOnFlipListener(new FlipView.OnFlipListener() {
            @Override
            public void onFlippedToPage(FlipView v, int position, long id) {
                onPageShown(position);
            }
        });

        mLoadingContainer = findViewById(R.id.play_back_loading_container);
        mLoadingProgress = findViewById(R.id.play_back_loading_progress);
        mLoadingText = (TextView) findViewById(R.id.play_back_loading_text);
        // Glide plays the raw resource into the loading view's image.
        Glide.with(this).load(R.raw.searchcrab).into((ImageView) findViewById(R.id.play_back_loading_pangxie));
        mLoadingContainer.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Only a failed load can be retried.
                if (mDetailInfo == null && mLoadingProgress.getVisibility() != View.VISIBLE) {
                    loadData();
                }
            }
        });

        mControlLayout = findViewById(R.id.bottom_container);
        findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // finish runs release before the screen closes.
                finish();
            }
        });
        mPlayControl = (TextView) findViewById(R.id.play_control);
        mPlayControl.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Toggles between starting narration on the current page and stopping it.
                setNarrationOn(!mNarrationOn);
            }
        });
        mPageIndexText = (TextView) findViewById(R.id.playback_page_index);
        mSeekBar = (SeekBar) findViewById(R.id.book_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Progress equals page position, because showBook sets the maximum to getCount() - 1.
            // Only releasing the thumb flips, and only once the adapter is in place.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBookShown) {
                    mFlipView.flipTo(seekBar.getProgress());
                }
            }
        });

        mCoverContainer = (SmoothFrameLayout) findViewById(R.id.animcontainer);
    }

    /**
     * The tapped cover grows from its place on the shelf to the whole screen, above the loading
     * view, and fades out once the book is shown.
     */
    private void startCoverTransform() {
        // Both are needed: the location gives the start geometry and the bitmap gives the picture;
        // without either, the container is hidden at once.
        if (mBookLocation == null || mCoverBitmap == null) {
            mCoverContainer.setVisibility(View.GONE);
            return;
        }
        ((ImageView) findViewById(R.id.play_cover)).setImageBitmap(mCoverBitmap);
        mCoverContainer.setVisibility(View.VISIBLE);
        mCoverContainer.setOriginalInfo(mBookLocation.getY(), mBookLocation.getWidth());
        mCoverTransformDone = false;
        // Deferred with post so the transform starts after this onCreate pass; a player that is
        // already finishing skips it.
        mCoverContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mCoverContainer.startTransform();
                }
            }
        });
        // A fixed timer, not an animation listener, marks the end, so COVER_TRANSFORM_TIME has to
        // match the transform's length.
        getHandler().sendEmptyMessageDelayed(MSG_COVER_TRANSFORM_DONE, COVER_TRANSFORM_TIME);
    }

    /**
     * Called at the timer's end, from showBook and from showLoadFailed; whichever comes last
     * starts the fade. For example, a book shown at 1 s waits for the 3 s timer, while a book
     * shown at 5 s fades at once.
     */
    private void hideCoverIfDone() {
        // While the book still loads the cover stays; a shown book or a failed load takes it away.
        boolean loading = !mBookShown && mLoadingProgress.getVisibility() == View.VISIBLE;
        // A container that is already gone (no animation, or already faded) is left alone.
        if (mCoverTransformDone && !loading && mCoverContainer.getVisibility() == View.VISIBLE) {
            // A 300 ms fade, then GONE, so the cover stops covering the flip view and taking its
            // touches.
            mCoverContainer.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCoverContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The visible progress view is what the retry click and hideCoverIfDone read as "still
     * loading".
     */
    private void showLoading() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.VISIBLE);
        mLoadingText.setText("正在加载绘本…");
    }

    /**
     * Hiding the progress marks the failure for the retry click. The text tells an unreachable
     * network from other errors, and the cover may fade since loading is over.
     */
    private void showLoadFailed() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.GONE);
        mLoadingText.setText(KaDaApplication.isReachable() ? "加载失败，点击重试" : "网络不可用，点击重试");
        hideCoverIfDone();
    }

    private void loadData() {
        showLoading();
        // Results that arrive after release are dropped.
        BookService.getBookDetail(new DefaultCallback<BookDetailInfo>(this) {
            @Override
            public void onDataReceived(BookDetailInfo info) {
                if (!mReleased) {
                    onBookDetailLoaded(info);
                }
            }

            @Override
            public void onException(String msg) {
                // The default error handling of DefaultCallback runs before the failure view is
                // shown.
                super.onException(msg);
                if (!mReleased) {
                    showLoadFailed();
                }
            }
        }, mBookId);
    }

    private void onBookDetailLoaded(BookDetailInfo info) {
        // A detail without pages is treated as a failed load, so mDetailInfo is set only for a
        // book with at least one page to show.
        if (info == null || info.getPages() == null || info.getPages().size() == 0) {
            showLoadFailed();
            return;
        }
        mDetailInfo = info;
        // The sound file is prepared alongside the question fetch; narration starts from whichever
        // of sound and first page arrives last.
        prepareSoundFile();
        // Opened from the history, the extras carry no flag; the detail has the book's own.
        if (((mExtFlag | info.getExtFlag()) & EXT_FLAG_QUESTION) == EXT_FLAG_QUESTION) {
            BookService.getQuestionDetail(new DefaultCallback<QuestionDetailInfo>() {
                @Override
                public void onDataReceived(QuestionDetailInfo questionDetailInfo) {
                    // Only the first answer shows the book.
                    if (!mReleased && !mBookShown) {
                        mQuestionDetailInfo = questionDetailInfo;
                        showBook();
                    }
                }

                @Override
                public void onException(String msg) {
                    // The book is read without its questions.
                    if (!mReleased && !mBookShown) {
                        showBook();
                    }
                }
            }, mBookId);
        } else {
            showBook();
        }
    }

    private void showBook() {
        // Order matters. mBookShown comes first so flips and the seek bar work; the adapter comes
        // before setMax because getCount depends on it; startReading comes before the first
        // onPageShown, so that page's PageChangedEvent follows the StartReadingEvent.
        mBookShown = true;
        mLoadingContainer.setVisibility(View.GONE);
        mFlipView.setAdapter(mAdapter);
        mSeekBar.setMax(mAdapter.getCount() - 1);
        startReading();
        int startPage = mStartPage;
        // For example, with 10 book pages a saved page of 15 opens at page 0, while 7 opens at
        // book page 7.
        if (startPage < 0 || startPage > pageCount()) {
            startPage = 0;
        }
        // A non-zero start is reached through the flip listener; page 0 is already shown, so
        // onPageShown is called directly.
        if (startPage > 0) {
            mFlipView.flipTo(startPage);
        } else {
            onPageShown(0);
        }
        // Lets the cover fade if its timer has already run.
        hideCoverIfDone();
    }

    /**
     * The book's sound: the downloaded copy (named as DownloadBookTask names it) or else
     * BookService's sound.mp3, fetched when missing. Both are encoded; PlaybackService decodes.
     */
    private void prepareSoundFile() {
        String soundUrl = mDetailInfo.getSoundUrl();
        // A book without a sound URL shows its pages with no narration.
        if (TextUtils.isEmpty(soundUrl)) {
            return;
        }
        // The downloaded copy's location in the book folder.
        String downloaded = FileUtils.getBookCacheDir(mBookId) + File.separator
                + MediaServer2.cachedFileName(soundUrl, mBookId);
        if (FileUtils.fileExist(downloaded)) {
            onSoundFileReady(downloaded);
            return;
        }
        // The downloaded path is checked again in onSoundFileReady before it is used.
        BookService.downloadSoundFile(new DefaultCallback<String>() {
            @Override
            public void onDataReceived(String path) {
                if (!mReleased) {
                    onSoundFileReady(path);
                }
            }

            @Override
            public void onException(String msg) {
                // The pages are still shown, without narration.
                Log.d(TAG, "book sound not available: " + msg);
            }
        }, mBookId, soundUrl);
    }

    private void onSoundFileReady(String path) {
        // A path that does not exist leaves mSoundFile null, so narration stays off.
        if (!FileUtils.fileExist(path)) {
            return;
        }
        mSoundFile = path;
        // Starts narration for the page already shown; if none is shown yet, position -1 makes
        // this do nothing.
        startNarration(mCurrentPosition);
    }

    // ----- pages -----

    private int pageCount() {
        // 0 before the detail is loaded.
        return mDetailInfo == null ? 0 : mDetailInfo.getPages().size();
    }

    private int questionCount() {
        if (mQuestionDetailInfo == null || mQuestionDetailInfo.getQuestions() == null) {
            return 0;
        }
        return mQuestionDetailInfo.getQuestions().size();
    }

    private int lastPagePosition() {
        // Positions are laid out as 0 for the first page, 1..P for book pages, P+1..P+Q for
        // questions and P+Q+1 for the last page. With P = 10 and Q = 3 the last page is 14 and
        // getCount is 15.
        return pageCount() + questionCount() + 1;
    }

    /**
     * Any position past the questions, including one beyond the last page, returns TYPE_LAST_PAGE.
     */
    private int pageType(int position) {
        if (position == 0) {
            return TYPE_FIRST_PAGE;
        } else if (position <= pageCount()) {
            return TYPE_BOOK_PAGE;
        } else if (position <= pageCount() + questionCount()) {
            return TYPE_QUESTION_PAGE;
        }
        return TYPE_LAST_PAGE;
    }

    private BookDetailInfo.PageInfo pageAt(int position) {
        // Position 1 maps to list index 0; this is valid only for book-page positions.
        return mDetailInfo.getPages().get(position - 1);
    }

    private QuestionDetailInfo.QuestionInfo questionAt(int position) {
        // With 10 book pages, position 11 maps to question index 0.
        return mQuestionDetailInfo.getQuestions().get(position - pageCount() - 1);
    }

    private void onPageShown(int position) {
        // Flips that happen before the detail has loaded are ignored.
        if (position < 0 || mDetailInfo == null) {
            return;
        }
        int oldPosition = mCurrentPosition;
        mCurrentPosition = position;
        mSeekBar.setProgress(position);
        int type = pageType(position);
        // Book pages show their index, for example "3/10"; other pages show an empty text.
        mPageIndexText.setText(type == TYPE_BOOK_PAGE ? position + "/" + pageCount() : "");

        // Any flip stops a question's sound, including a flip to another question, whose own sound
        // starts below.
        stopQuestionSound();
        // Leaving the last page adds the time since it was entered. Re-showing the same position
        // adds nothing, and resetting the enter time keeps the same interval from being added
        // twice.
        if (oldPosition != position && oldPosition == lastPagePosition() && mLastPageEnterTime > 0) {
            mStayInLastPageTime += SystemClock.elapsedRealtime() - mLastPageEnterTime;
            mLastPageEnterTime = 0;
        }

        if (type == TYPE_BOOK_PAGE) {
            mReadPages.add(position);
            // Page events are posted only between the start and stop reports.
            if (mReadingStarted && !mReadingStopped) {
                EventBus.getDefault().post(new BookService.PageChangedEvent(mDetailInfo));
            }
        }
        // Called for every page type: for anything other than a book page, it just stops the
        // narration that was running.
        startNarration(position);
        if (type == TYPE_QUESTION_PAGE) {
            playQuestionSound(questionAt(position));
        } else if (type == TYPE_LAST_PAGE) {
            mFinished = true;
            // Timing restarts on each entry; the time is added when the reader leaves, pauses or
            // stops.
            mLastPageEnterTime = SystemClock.elapsedRealtime();
            // The layout exists only once the adapter has built the last page's view; if it has
            // not, no animation starts.
            if (mLastPageLayout != null) {
                mLastPageLayout.startAnim();
            }
        }
    }

    private void toggleControls() {
        mControlLayout.setVisibility(mControlLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * The page after position, if position is still the page shown.
     */
    private void flipToNext(int position) {
        // Shared by narration end, option choice and the start button. A message for a page the
        // reader has left does nothing, and with 15 pages position 14 has nothing to flip to.
        if (mBookShown && position == mCurrentPosition && position < mAdapter.getCount() - 1) {
            mFlipView.smoothFlipTo(position + 1);
        }
    }

    // ----- narration -----

    private void setNarrationOn(boolean on) {
        mNarrationOn = on;
        // The button shows the action its next tap performs.
        mPlayControl.setText(on ? "暂停" : "播放");
        if (on) {
            startNarration(mCurrentPosition);
        } else {
            stopNarration();
        }
    }

    private void stopNarration() {
        // Clears all three pending narration steps, including a queued automatic flip, and clears
        // mPageSoundEnd so that checkPosition and onCompletion ignore late events.
        getHandler().removeMessages(MSG_START_NARRATION);
        getHandler().removeMessages(MSG_CHECK_POSITION);
        getHandler().removeMessages(MSG_AUTO_FLIP);
        mPageSoundEnd = -1;
        if (mPlaybackService != null) {
            mPlaybackService.pause();
        }
    }

    /**
     * Plays the narration of the book page at position (after its beforeStop wait). Other pages,
     * and pages with no sound range, stop it.
     */
    private void startNarration(int position) {
        // Each call first resets any running narration, so calling again on the same page restarts
        // it from soundBegin.
        stopNarration();
        if (!mNarrationOn || !isVisible() || mPlaybackService == null || mSoundFile == null
                || mDetailInfo == null || position < 0 || pageType(position) != TYPE_BOOK_PAGE) {
            return;
        }
        BookDetailInfo.PageInfo page = pageAt(position);
        // For example, soundBegin "12500" and soundEnd "18200.0" give 12500 and 18200, and the
        // seek to 12500 happens after beforeStop.
        int begin = parseTime(page.getSoundBegin());
        int end = parseTime(page.getSoundEnd());
        // A missing or empty range, such as begin 5000 and end 5000, leaves the page silent; since
        // onPageNarrationEnd never runs, the page is not flipped automatically.
        if (begin < 0 || end <= begin) {
            return;
        }
        Message msg = getHandler().obtainMessage(MSG_START_NARRATION, position, 0);
        // A negative beforeStop counts as no wait.
        getHandler().sendMessageDelayed(msg, Math.max(0, page.getBeforeStop()));
    }

    private void playPageSound(final int position) {
        // Runs when MSG_START_NARRATION fires; it drops the message if the reader flipped during
        // the beforeStop wait.
        if (position != mCurrentPosition || mPlaybackService == null) {
            return;
        }
        BookDetailInfo.PageInfo page = pageAt(position);
        final int begin = parseTime(page.getSoundBegin());
        // Set before seeking, so checkPosition has its target as soon as playback starts.
        mPageSoundEnd = parseTime(page.getSoundEnd());
        mPlaybackService.seekTo(begin, new PlaybackService.SeekToCompleteCallback() {
            @Override
            public void handleSeekToComplete(PlaybackService sender) {
                // The seek completes asynchronously, so the page, the switch and the release state
                // are checked again before playing.
                if (position != mCurrentPosition || !mNarrationOn || mReleased) {
                    return;
                }
                sender.play(mSoundFile, mBookId, new PlaybackService.StartPlayingCallback() {
                    @Override
                    public void handleStartPlaying(PlaybackService sender) {
                        // Removing first keeps a single poll chain running.
                        getHandler().removeMessages(MSG_CHECK_POSITION);
                        getHandler().sendEmptyMessageDelayed(MSG_CHECK_POSITION, CHECK_POSITION_INTERVAL);
                    }
                });
            }
        });
    }

    private void checkPosition() {
        // A negative end means stopNarration or onError has cleared it, and the poll chain ends
        // here.
        if (mPlaybackService == null || mPageSoundEnd < 0) {
            return;
        }
        // Only a playing service can end the page; while it is paused or not yet playing the poll
        // goes on. With an end of 18200, a position of 18150 reposts and 18350 ends the page.
        if (mPlaybackService.isPlaying() && mPlaybackService.getCurrentPosition() >= mPageSoundEnd) {
            onPageNarrationEnd();
        } else {
            getHandler().sendEmptyMessageDelayed(MSG_CHECK_POSITION, CHECK_POSITION_INTERVAL);
        }
    }

    /**
     * The page's narration is over: after its endStop wait the next page follows.
     */
    private void onPageNarrationEnd() {
        // The position is read before stopNarration pauses the service and clears mPageSoundEnd;
        // the flip message carries it, so flipToNext drops the flip if the reader moves on during
        // endStop.
        int position = mCurrentPosition;
        stopNarration();
        if (!mNarrationOn || pageType(position) != TYPE_BOOK_PAGE) {
            return;
        }
        Message msg = getHandler().obtainMessage(MSG_AUTO_FLIP, position, 0);
        // A negative endStop counts as no wait.
        getHandler().sendMessageDelayed(msg, Math.max(0, pageAt(position).getEndStop()));
    }

    /**
     * soundBegin/soundEnd are strings of milliseconds; -1 when absent or not a number.
     */
    static int parseTime(String value) {
        // Parsed as a float and truncated: "12500.7" gives 12500, " 300 " gives 300, and "abc"
        // gives -1.
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return (int) Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles this activity's own codes; any other code goes to the superclass.
        switch (msg.what) {
            case MSG_START_NARRATION:
                playPageSound(msg.arg1);
                return true;
            case MSG_CHECK_POSITION:
                checkPosition();
                return true;
            case MSG_AUTO_FLIP:
                flipToNext(msg.arg1);
                return true;
            case MSG_COVER_TRANSFORM_DONE:
                mCoverTransformDone = true;
                hideCoverIfDone();
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    // Playback.Callback of PlaybackService

    @Override
    public void onCompletion() {
        // The sound file ended before the page's soundEnd.
        if (mPageSoundEnd >= 0) {
            // Uses the same end path as the poll, so the endStop wait and the flip still happen.
            onPageNarrationEnd();
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
    }

    @Override
    public void onError(String error) {
        // Clearing the end and the poll means no flip follows; the page stays until the reader
        // flips.
        Log.d(TAG, "narration error: " + error);
        mPageSoundEnd = -1;
        getHandler().removeMessages(MSG_CHECK_POSITION);
    }

    @Override
    public void onSoundFilePathChanged(String path) {
    }

    // ----- questions -----

    /**
     * A file the offline download stored in the book folder (named by the MD5 of its URL) is
     * shown from there.
     */
    private String localOrRemote(String url) {
        // An empty or null URL is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String path = FileUtils.getBookCacheDir(mBookId) + File.separator + mFileNameGenerator.generate(url);
        if (FileUtils.fileExist(path)) {
            return "file://" + path;
        }
        return url;
    }

    /**
     * The question's sound: the downloaded copy, or else through MediaServer2, which caches it in
     * the book folder under the download's name.
     */
    private void playQuestionSound(QuestionDetailInfo.QuestionInfo questionInfo) {
        // Releases any earlier question player so only one question sound plays.
        stopQuestionSound();
        String soundUrl = questionInfo.getSoundUrl();
        // No sound starts while the activity is not visible.
        if (TextUtils.isEmpty(soundUrl) || !isVisible()) {
            return;
        }
        String cacheDir = FileUtils.getBookCacheDir(mBookId);
        // The cached copy is named from the URL and the question id, as the download names it;
        // when it is missing, the path that MediaServer2.prepare returns is played instead.
        String path = cacheDir + File.separator + MediaServer2.cachedFileName(soundUrl, questionInfo.getQuestionId());
        if (!FileUtils.fileExist(path)) {
            path = MediaServer2.prepare(soundUrl, questionInfo.getQuestionId(), false, cacheDir);
        }
        // A new player for each play; stopQuestionSound releases it on the next flip, pause or
        // release.
        mQuestionPlayer = new MediaPlayer();
        mQuestionPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync keeps preparation off the UI thread, and playback starts once preparation
        // is done.
        mQuestionPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to its
        // completion path.
        mQuestionPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "question sound error: " + what + " (" + extra + ")");
                return true;
            }
        });
        // On either failure, the player is released at once instead of staying half set up.
        try {
            mQuestionPlayer.setDataSource(path);
            mQuestionPlayer.prepareAsync();
        } catch (IOException e) {
            Log.d(TAG, "question sound error", e);
            stopQuestionSound();
        } catch (IllegalStateException e) {
            Log.d(TAG, "question sound error", e);
            stopQuestionSound();
        }
    }

    private void stopQuestionSound() {
        // The listeners are cleared before release so that nothing from this player runs
        // afterwards.
        if (mQuestionPlayer != null) {
            mQuestionPlayer.setOnPreparedListener(null);
            mQuestionPlayer.setOnErrorListener(null);
            mQuestionPlayer.release();
            mQuestionPlayer = null;
        }
    }

    // ----- last page -----

    private LastPageLayout getLastPageLayout(ViewGroup parent) {
        // Created on the first request and reused for the last position whatever convertView is;
        // the recommendations are taken from the intent once, at creation.
        if (mLastPageLayout == null) {
            mLastPageLayout = (LastPageLayout) LayoutInflater.from(mContext).inflate(R.layout.playback_last_page, parent, false);
            mLastPageLayout.setFlipView(mFlipView);
            mLastPageLayout.setRecommendBookList(mRecommendBookList);
            mLastPageLayout.setListner(new LastPageLayout.Listner() {
                @Override
                public void onRecommendBookItemClick(BookInfo info, View view) {
                    playRecommendBook(info, view);
                }
            });
        }
        return mLastPageLayout;
    }

    /**
     * Opens a recommended book in a new player, with the rest of the list (the books after it,
     * then those before it) as its recommendations, and closes this one. A collection opens its
     * collection screen, as a tap on it in the grid does.
     */
    private void playRecommendBook(BookInfo info, View view) {
        // Any info type other than 1 opens the collection screen.
        if (info.getInfoType() != 1) {
            BookCollectionActivity.startActivity(this, info.getId());
            return;
        }
        // A book not found in the list does nothing.
        int index = mRecommendBookList != null ? mRecommendBookList.indexOf(info) : -1;
        if (index < 0) {
            return;
        }
        View cover = view.findViewById(R.id.cover);
        if (cover == null) {
            cover = view;
        }
        int[] location = new int[2];
        cover.getLocationOnScreen(location);
        boolean coverAdded = false;
        // The bitmap is appended to the application's list so the next player's onCreate takes it
        // as the last element; the location is passed only when a bitmap was added, so the next
        // player grows the right picture.
        if (cover instanceof ImageView) {
            Drawable drawable = ((ImageView) cover).getDrawable();
            List<Bitmap> bitmapList = KaDaApplication.getInstance().getBitmapList();
            if (bitmapList == null) {
                bitmapList = new ArrayList<Bitmap>();
            }
            if (drawable instanceof RoundedDrawable) {
                coverAdded = bitmapList.add(((RoundedDrawable) drawable).getSourceBitmap());
            } else if (drawable instanceof BitmapDrawable) {
                coverAdded = bitmapList.add(((BitmapDrawable) drawable).getBitmap());
            }
            KaDaApplication.getInstance().setBitmapList(bitmapList);
        }

        ArrayList<BookInfo> nextList = new ArrayList<BookInfo>();
        // Rotates the list past the tapped book. For [A, B, C, D] with C tapped (index 2), i = 1,
        // 2, 3 give D, A, B; a list of one gives an empty list.
        for (int i = 1; i < mRecommendBookList.size(); i++) {
            nextList.add(mRecommendBookList.get((index + i) % mRecommendBookList.size()));
        }

        Intent intent = new Intent(this, PlaybackActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, info.getBookId());
        intent.putExtra(EXTRA_BOOK_NAME, info.getName());
        intent.putExtra(EXTRA_BOOK_COVER, info.getCoverUrl());
        intent.putExtra(EXTRA_EXT_FLAG, info.getExtFlag());
        intent.putExtra(EXTRA_DIRECTION, info.getDirection());
        intent.putExtra(EXTRA_TYPE, info.getType());
        // An empty string, not null, when the book has no uploader.
        intent.putExtra(EXTRA_UPLOAD_USER, info.getUploadUser() != null ? info.getUploadUser() : "");
        if (coverAdded) {
            intent.putExtra(EXTRA_BOOK_LOCATION, new BookLocation(location[0], location[1], cover.getWidth()));
        }
        intent.putExtra(EXTRA_RECOMMEND_BOOK_LIST, nextList);
        startActivity(intent);
        // No window animation is used, since the new player grows its cover itself.
        overridePendingTransition(0, 0);
        // finish runs release, which posts this book's StopReadingEvent before the new player
        // starts its own.
        finish();
    }

    // ----- reading report -----

    private void startReading() {
        // Reading starts once per activity; a later start comes only from onResume after a pause.
        if (!mReadingStarted) {
            mReadingStarted = true;
            postStartReading();
        }
    }

    /**
     * BookService subtracts the last-page time from the time since the latest start only, so
     * that time is counted again from each start.
     */
    private void postStartReading() {
        // The counter restarts with each start. If the reader is on the last page, its clock
        // restarts now, so the paused span is not counted.
        mStayInLastPageTime = 0;
        if (mLastPageEnterTime > 0) {
            mLastPageEnterTime = SystemClock.elapsedRealtime();
        }
        EventBus.getDefault().post(new BookService.StartReadingEvent(mDetailInfo));
    }

    /**
     * Ends the reading session once: the page shown (0 for the first page, which records
     * nothing), whether the last page was reached, the last-page time and the book pages seen.
     */
    private void stopReading() {
        // Runs once, and only after reading has started with a loaded detail.
        if (!mReadingStarted || mReadingStopped || mDetailInfo == null) {
            return;
        }
        mReadingStopped = true;
        // Closes a last-page interval that is still open.
        if (mLastPageEnterTime > 0) {
            mStayInLastPageTime += SystemClock.elapsedRealtime() - mLastPageEnterTime;
            mLastPageEnterTime = 0;
        }
        // Math.max turns a position of -1 into 0.
        EventBus.getDefault().post(new BookService.StopReadingEvent(mDetailInfo, mFinished,
                Math.max(0, mCurrentPosition), mStayInLastPageTime, mReadPages.size()));
    }

    /**
     * Stops this player's sounds and leaves PlaybackService (it is shared, so it is not stopped
     * as a service: the next player may be starting already).
     */
    private void release() {
        // Called from both finish and onDestroy; whichever comes second does nothing.
        if (mReleased) {
            return;
        }
        mReleased = true;
        // Reading is stopped first, while the detail and the page state are still current.
        stopReading();
        if (mHandler != null) {
            // Drops every pending narration step, flip and cover timer.
            mHandler.removeCallbacksAndMessages(null);
        }
        stopQuestionSound();
        if (mPlaybackService != null) {
            // The callback is removed before stopping, so the service's events no longer reach
            // this activity.
            mPlaybackService.removeCallback(this);
            mPlaybackService.stop(false);
            mPlaybackService = null;
        }
        if (mBookId > 0) {
            // Pending BookService requests for this book are cancelled.
            BookService.getInstance().cancelPendingRequests(mBookId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A paused session continues with a new StartReadingEvent, unless the session has already
        // been stopped.
        if (mReadingPaused && !mReadingStopped) {
            mReadingPaused = false;
            postStartReading();
        }
        // Narration restarts from the page's soundBegin, not from where it was paused, because
        // startNarration always seeks to the beginning.
        if (mBookShown) {
            startNarration(mCurrentPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running session that is not already paused posts a pause. For example, entering
        // the last page at 100 s and pausing at 130 s adds 30000 ms and moves the enter time to
        // 130 s.
        if (mReadingStarted && !mReadingStopped && !mReadingPaused) {
            mReadingPaused = true;
            if (mLastPageEnterTime > 0) {
                mStayInLastPageTime += SystemClock.elapsedRealtime() - mLastPageEnterTime;
                mLastPageEnterTime = SystemClock.elapsedRealtime();
            }
            EventBus.getDefault().post(new BookService.PauseReadingEvent(mDetailInfo));
        }
        // Sounds stop while the screen is hidden; after release they are already stopped.
        if (!mReleased) {
            stopNarration();
            stopQuestionSound();
        }
    }

    @Override
    public void finish() {
        // Release runs before the screen closes, so leaving through finish ends reading at once
        // instead of waiting for onDestroy.
        release();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that did not go through finish.
        release();
        super.onDestroy();
    }

    /**
     * The pages of the FlipView: first page, book pages, question pages, last page.
     */
    class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 0 before the detail arrives; with 10 book pages and 3 questions it is 15.
            return mDetailInfo == null ? 0 : lastPagePosition() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The first and last pages both return the detail.
            switch (pageType(position)) {
                case TYPE_BOOK_PAGE:
                    return pageAt(position);
                case TYPE_QUESTION_PAGE:
                    return questionAt(position);
                default:
                    return mDetailInfo;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // One type for each TYPE_ constant.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return pageType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The last page always gets the single shared layout. Other pages reuse convertView,
            // which the view-type split keeps to a view of the same layout.
            int type = pageType(position);
            if (type == TYPE_LAST_PAGE) {
                return getLastPageLayout(parent);
            }
            int layoutId = type == TYPE_FIRST_PAGE ? R.layout.playback_first_page
                    : type == TYPE_BOOK_PAGE ? R.layout.playback_page_layout : R.layout.playback_question_page;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
            }
            if (type == TYPE_FIRST_PAGE) {
                bindFirstPage(view);
            } else if (type == TYPE_BOOK_PAGE) {
                bindBookPage(view, pageAt(position));
            } else {
                bindQuestionPage(view, position, questionAt(position));
            }
            return view;
        }

        private void bindFirstPage(View view) {
            UrlImageView cover = (UrlImageView) view.findViewById(R.id.cover);
            // The cover URL from the intent comes before the detail's, and the carried bitmap
            // comes before either.
            String coverUrl = !TextUtils.isEmpty(mBookCover) ? mBookCover : mDetailInfo.getCoverUrl();
            if (mCoverBitmap != null) {
                cover.setImageBitmap(mCoverBitmap);
            } else {
                cover.setImageUrl(coverUrl);
            }
            // The name prefers the detail's value, while the uploader below prefers the intent's
            // value.
            String name = !TextUtils.isEmpty(mDetailInfo.getName()) ? mDetailInfo.getName() : mBookName;
            ((TextView) view.findViewById(R.id.text_book_name)).setText(name);
            TextView author = (TextView) view.findViewById(R.id.text_author);
            if (!TextUtils.isEmpty(mDetailInfo.getAuthor())) {
                author.setText(mDetailInfo.getAuthor());
                author.setVisibility(View.VISIBLE);
            } else {
                author.setVisibility(View.GONE);
            }
            TextView uploadUser = (TextView) view.findViewById(R.id.upload_user);
            String user = !TextUtils.isEmpty(mUploadUser) ? mUploadUser : mDetailInfo.getUploadUser();
            if (!TextUtils.isEmpty(user)) {
                uploadUser.setText("上传者：" + user);
                uploadUser.setVisibility(View.VISIBLE);
            } else {
                uploadUser.setVisibility(View.GONE);
            }
            view.findViewById(R.id.start_image).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    // The start button flips from the first page to book page 1.
                    flipToNext(0);
                }
            });
            view.setOnClickListener(mToggleControlsListener);
        }

        private void bindBookPage(View view, BookDetailInfo.PageInfo page) {
            DecryptUrlImageView image = (DecryptUrlImageView) view.findViewById(R.id.book_page_image_url);
            image.setBookId(mBookId);
            // The app setting picks the image size; a page with no image URL gets an empty URL.
            String imgUrl = page.getImgUrl() != null ? page.getImgUrl(KaDaApplication.getInstance().getUseBigImage()) : "";
            image.setImageUrl(imgUrl, mImageLoader);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            // The subtitle is hidden for a page with no text.
            if (!TextUtils.isEmpty(page.getText())) {
                subtitle.setText(page.getText());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            view.setOnClickListener(mToggleControlsListener);
        }

        private void bindQuestionPage(View view, final int position, final QuestionDetailInfo.QuestionInfo questionInfo) {
            ((UrlImageView) view.findViewById(R.id.question_image)).setImageUrl(localOrRemote(questionInfo.getQuestion()));
            view.findViewById(R.id.question_icon).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    playQuestionSound(questionInfo);
                }
            });
            final LinearLayout container = (LinearLayout) view.findViewById(R.id.question_container);
            // A recycled view still holds the previous question's options, so they are removed
            // first.
            container.removeAllViews();
            if (questionInfo.getOptions() != null) {
                for (String option : questionInfo.getOptions()) {
                    View item = LayoutInflater.from(mContext).inflate(R.layout.question_option_item_layout, container, false);
                    ((UrlImageView) item.findViewById(R.id.optionimage)).setImageUrl(localOrRemote(option));
                    // Selects only the tapped option and replaces any pending flip with one for
                    // this question's position after OPTION_FLIP_DELAY; after the last question,
                    // that flip leads to the last page.
                    item.findViewById(R.id.option).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                        @Override
                        public void onClickWithSound(View v) {
                            // The chosen answer is marked, then the next page follows.
                            for (int i = 0; i < container.getChildCount(); i++) {
                                container.getChildAt(i).findViewById(R.id.option).setSelected(false);
                            }
                            v.setSelected(true);
                            getHandler().removeMessages(MSG_AUTO_FLIP);
                            Message msg = getHandler().obtainMessage(MSG_AUTO_FLIP, position, 0);
                            getHandler().sendMessageDelayed(msg, OPTION_FLIP_DELAY);
                        }
                    });
                    container.addView(item);
                }
            }
            view.setOnClickListener(mToggleControlsListener);
        }
    }

    /**
     * Shared by every page: tapping a page shows or hides the bottom controls.
     */
    private final View.OnClickListener mToggleControlsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleControls();
        }
    };
}
