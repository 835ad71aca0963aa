/*
 * Draws a pill-shaped button whose look depends on one of five states set by the state methods;
 * text() picks the label from the state, and onDraw paints the background, the green fill in the
 * downloading and finished states, and the centred label. setProcess clamps the value and calls
 * the listener on the update that first reaches 100 while downloading. Callers move it through
 * idle or resume, data loading, downloading and finished; among the state setters only
 * setStartDownloading keeps the current progress.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The "download all" button of the offline screen, which turns into the progress bar of the
 * batch download. Each state shows its own text; while downloading, the bar fills with the
 * total progress (0..100) and the listener is told once it is full.
 */
public class DownloadProgressBar extends View {
    private static final int STATE_IDLE = 0;
    private static final int STATE_UNCOMPLETE = 1;
    private static final int STATE_LOADING_DATA = 2;
    private static final int STATE_DOWNLOADING = 3;
    private static final int STATE_FINISHED = 4;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mState = STATE_IDLE;
    /**
     * Progress in percent, kept within 0..100 by setProcess.
     */
    private long mProcess;
    private int mUncompleteCount;
    private ProgressFinishedListener mListener;

    public interface ProgressFinishedListener {
        void onFinished();
    }

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBgPaint.setColor(Color.rgb(255, 180, 0));
        mProgressPaint.setColor(Color.rgb(102, 187, 51));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        // Clickable so taps reach an OnClickListener, since a plain View is not clickable by
        // default.
        setClickable(true);
    }

    public void setProgressFinishedListener(ProgressFinishedListener listener) {
        mListener = listener;
    }

    /** Idle: the button that starts a batch download. */
    public void setNoDownloading() {
        mState = STATE_IDLE;
        mProcess = 0;
        invalidate();
    }

    /** Idle with unfinished items from an earlier batch: the button resumes them. */
    public void setUncompleteDownloading(int count) {
        mState = STATE_UNCOMPLETE;
        mUncompleteCount = count;
        mProcess = 0;
        invalidate();
    }

    /** The lists of books and stories are being fetched. */
    public void setStartLoadingData() {
        mState = STATE_LOADING_DATA;
        mProcess = 0;
        invalidate();
    }

    /**
     * Leaves mProcess as it is, so the bar starts from the last progress set, which is 0 after any
     * of the idle or loading states.
     */
    public void setStartDownloading() {
        mState = STATE_DOWNLOADING;
        invalidate();
    }

    public void setProcess(long process) {
        // Clamping example: setProcess(130) stores 100, setProcess(-5) stores 0.
        process = Math.max(0, Math.min(100, process));
        // The listener fires only on the step from below 100 to 100 while downloading; a repeated
        // 100, or 100 in another state, does not fire it. Example: 95 then 100 fires, a second 100
        // does not.
        boolean reachedFull = mState == STATE_DOWNLOADING && mProcess < 100 && process >= 100;
        mProcess = process;
        invalidate();
        // Called after invalidate(), so the listener sees the bar already marked for redraw at
        // 100.
        if (reachedFull && mListener != null) {
            mListener.onFinished();
        }
    }

    public void setFinishDownloading() {
        mState = STATE_FINISHED;
        mProcess = 100;
        invalidate();
    }

    private String text() {
        switch (mState) {
            case STATE_UNCOMPLETE:
                return "继续下载(" + mUncompleteCount + ")";
            case STATE_LOADING_DATA:
                return "正在准备...";
            case STATE_DOWNLOADING:
                return "正在下载 " + mProcess + "%";
            case STATE_FINISHED:
                return "下载完成";
            default:
                return "立即下载";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // A corner radius of half the height makes both ends fully round.
        float r = h / 2f;
        mRect.set(0, 0, w, h);
        // Drawn half transparent when the view is disabled.
        mBgPaint.setAlpha(isEnabled() ? 255 : 128);
        canvas.drawRoundRect(mRect, r, r, mBgPaint);
        if (mState == STATE_DOWNLOADING || mState == STATE_FINISHED) {
            // The filled part is clipped to the button's rounded shape.
            canvas.save();
            // The clip width scales with progress: on a 300 px wide button at 40 the clip ends at
            // 120 px.
            canvas.clipRect(0, 0, w * mProcess / 100f, h);
            canvas.drawRoundRect(mRect, r, r, mProgressPaint);
            canvas.restore();
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Centres the text vertically: ascent is negative, so subtracting half of ascent plus
        // descent moves the baseline below the middle by about half the text height.
        float baseline = h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text(), w / 2f, baseline, mTextPaint);
    }
}
