/*
 * Draws touch feedback from a HandlerThread of its own. Callers pass the finger position
 * (setLocation), the drag state (setIsMove) and segments of movement (start), and each of these
 * calls asks for a frame. The one Runnable mFrame redraws everything and reposts itself every
 * FRAME_MS while sparkles remain or a drag is on. The thread is started once the surface exists
 * and the view is resumed, and stopped on pause or when the surface is destroyed. mParticles has
 * its own lock; the thread, handler and scheduling fields use the view's lock.
 */
package com.caldevio.kada.ParticleAnim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Transparent surface over the parent gate: while the star is dragged it shows a glow at the
 * finger and leaves a trail of sparkles that drift and fade. Positions are raw screen
 * coordinates, as the touch listener gets them. Frames are drawn on a thread of its own, only
 * while the surface exists, the view is not paused, and there is something to draw.
 */
public class ParticleView extends SurfaceView implements SurfaceHolder.Callback {
    private static final long FRAME_MS = 16;
    /**
     * Alpha falls linearly from 255 to 0 over this span, and then the sparkle is removed.
     */
    private static final long LIFE_MS = 700;
    private static final int[] COLORS = {Color.rgb(255, 230, 90), Color.rgb(255, 250, 210), Color.rgb(255, 190, 60)};

    private static class Particle {
        /**
         * vx and vy are in pixels per millisecond. Each frame computes the position as the start
         * plus velocity times age instead of stepping it.
         */
        float x, y, vx, vy, radius;
        long born;
        int color;
    }

    private final List<Particle> mParticles = new ArrayList<Particle>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random mRandom = new Random();
    /**
     * A reused buffer for getLocationOnScreen, which turns the raw screen coordinates callers pass
     * into this view's coordinates.
     */
    private final int[] mScreenLocation = new int[2];
    private final float mDensity;
    private HandlerThread mThread;
    private Handler mRenderHandler;
    private boolean mSurfaceReady;
    private boolean mPaused;
    /**
     * Volatile because the UI thread writes these and the render thread reads them without a lock.
     */
    private volatile boolean mIsMove;
    private volatile float mLocX;
    private volatile float mLocY;
    /**
     * True from the post until the frame starts. It stops many requests within one frame from
     * queuing duplicate runnables.
     */
    private boolean mFrameScheduled;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (ParticleView.this) {
                // Cleared before drawing, so a request that arrives during the draw posts a new
                // frame instead of being lost.
                mFrameScheduled = false;
            }
            boolean more = drawFrame();
            synchronized (ParticleView.this) {
                // Reposts only if another frame is needed, the thread still exists (stopThread
                // nulls the handler), and no request has already posted one.
                if (more && mRenderHandler != null && !mFrameScheduled) {
                    mFrameScheduled = true;
                    mRenderHandler.postDelayed(this, FRAME_MS);
                }
            }
        }
    };

    public ParticleView(Context context) {
        this(context, null);
    }

    public ParticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        getHolder().addCallback(this);
    }

    public void setIsMove(boolean isMove) {
        mIsMove = isMove;
        requestFrame();
    }

    public void setLocation(int x, int y) {
        getLocationOnScreen(mScreenLocation);
        // A touch at screen (300, 500) over a view whose top-left is at (0, 80) gives (300, 420).
        mLocX = x - mScreenLocation[0];
        mLocY = y - mScreenLocation[1];
        requestFrame();
    }

    /** Emits sparkles along the line the finger moved over. */
    public void start(int fromX, int fromY, int toX, int toY) {
        getLocationOnScreen(mScreenLocation);
        float x0 = fromX - mScreenLocation[0];
        float y0 = fromY - mScreenLocation[1];
        float x1 = toX - mScreenLocation[0];
        float y1 = toY - mScreenLocation[1];
        // Six sparkles plus one for every 8 dp of path: at density 2, a move of 160 pixels gives 6
        // + 160 / 16 = 16.
        int count = 6 + (int) (Math.hypot(x1 - x0, y1 - y0) / (8 * mDensity));
        long now = SystemClock.uptimeMillis();
        synchronized (mParticles) {
            for (int i = 0; i < count; i++) {
                // Places each sparkle at a random point along the segment, so sparkles spread over
                // the path.
                float t = mRandom.nextFloat();
                Particle p = new Particle();
                p.x = x0 + (x1 - x0) * t;
                p.y = y0 + (y1 - y0) * t;
                double angle = mRandom.nextDouble() * Math.PI * 2;
                float speed = (0.02f + mRandom.nextFloat() * 0.06f) * mDensity;
                p.vx = (float) Math.cos(angle) * speed;
                // The speed is 0.02 to 0.08 dp per ms in a random direction, plus a downward drift
                // of 0.02 dp/ms, so sparkles sink as they fade.
                p.vy = (float) Math.sin(angle) * speed + 0.02f * mDensity;
                p.radius = (1.5f + mRandom.nextFloat() * 2.5f) * mDensity;
                p.born = now;
                p.color = COLORS[mRandom.nextInt(COLORS.length)];
                mParticles.add(p);
            }
        }
        requestFrame();
    }

    public void onResume() {
        mPaused = false;
        // Does nothing until surfaceCreated has set mSurfaceReady; surfaceCreated then starts the
        // thread itself.
        startThread();
    }

    public void onPause() {
        mPaused = true;
        stopThread();
        // Sparkles and the drag state are dropped, so a resumed view starts empty.
        synchronized (mParticles) {
            mParticles.clear();
        }
        mIsMove = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (!mPaused) {
            startThread();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        requestFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopThread();
    }

    private synchronized void startThread() {
        // Calling it again is harmless: a running thread or a missing surface leaves things as
        // they are.
        if (mThread != null || !mSurfaceReady) {
            return;
        }
        mThread = new HandlerThread("ParticleView");
        mThread.start();
        mRenderHandler = new Handler(mThread.getLooper());
        mFrameScheduled = false;
        // The first frame clears the surface and draws whatever is pending.
        requestFrame();
    }

    private void stopThread() {
        HandlerThread thread;
        synchronized (this) {
            // Fields are cleared under the lock, but quit and join run outside it. A frame still
            // running can then take the lock to finish, so the join does not block on it.
            thread = mThread;
            if (mRenderHandler != null) {
                mRenderHandler.removeCallbacks(mFrame);
            }
            mRenderHandler = null;
            mThread = null;
            mFrameScheduled = false;
        }
        if (thread != null) {
            // The looper stops after the message it is running; frames still queued are dropped.
            thread.quit();
            try {
                // The surface must not be drawn on after surfaceDestroyed returns.
                thread.join(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized void requestFrame() {
        // With no thread this does nothing: state set before the surface exists or while paused is
        // drawn once startThread posts a frame.
        if (mRenderHandler != null && !mFrameScheduled) {
            mFrameScheduled = true;
            mRenderHandler.post(mFrame);
        }
    }

    /** Draws one frame; returns whether another one is needed. */
    private boolean drawFrame() {
        long now = SystemClock.uptimeMillis();
        boolean alive;
        SurfaceHolder holder = getHolder();
        Canvas canvas = null;
        try {
            // lockCanvas can return null when no surface is available. Sparkles are still aged and
            // pruned then, so the list does not grow.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // Wipes the last frame to full transparency before anything is redrawn.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            synchronized (mParticles) {
                Iterator<Particle> it = mParticles.iterator();
                while (it.hasNext()) {
                    Particle p = it.next();
                    long age = now - p.born;
                    if (age >= LIFE_MS) {
                        it.remove();
                        continue;
                    }
                    float x = p.x + p.vx * age;
                    float y = p.y + p.vy * age;
                    if (canvas != null) {
                        mPaint.setColor(p.color);
                        // At an age of 350 ms the alpha is 255 * 0.5 = 127.
                        mPaint.setAlpha((int) (255 * (1f - age / (float) LIFE_MS)));
                        canvas.drawCircle(x, y, p.radius, mPaint);
                    }
                }
                alive = !mParticles.isEmpty();
            }
            // The drag glow is two circles at the finger, 36 dp faint and 20 dp stronger, drawn
            // over the sparkles.
            if (mIsMove && canvas != null) {
                mPaint.setColor(Color.rgb(255, 240, 150));
                mPaint.setAlpha(90);
                canvas.drawCircle(mLocX, mLocY, 36 * mDensity, mPaint);
                mPaint.setAlpha(140);
                canvas.drawCircle(mLocX, mLocY, 20 * mDensity, mPaint);
            }
        } finally {
            if (canvas != null) {
                // Being in finally, the canvas is posted and released even if drawing throws.
                holder.unlockCanvasAndPost(canvas);
            }
        }
        // If no sparkle remains and no drag is on, the loop stops until the next requestFrame.
        return alive || mIsMove;
    }
}
