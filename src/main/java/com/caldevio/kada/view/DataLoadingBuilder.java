/*
 * Manages one loading view for a given list, inflated on first use. show() attaches it next to the
 * list, then either shows the progress part with a timeout or goes straight to the error part; a
 * main-thread Handler runs that timeout. The retry button runs show() again with the last message
 * and then calls the retry listener. dismiss() cancels the timeout and detaches the view,
 * restoring the list's visibility when the view had replaced it; onDestroy() dismisses and drops
 * the held references.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldevio.kada.R;

/**
 * Covers a list with a loading view (layout loading_layout) until dismiss() is called. Without
 * a network, or when the data has not come after a while, it shows an error with a retry
 * button that runs the retry listener. In a FrameLayout or RelativeLayout the view lies over
 * the list; in any other parent it takes the list's place while it is shown.
 */
public class DataLoadingBuilder {
    /**
     * Milliseconds (20 seconds) after which a progress part that is still shown turns into the
     * error part.
     */
    private static final long TIMEOUT_MS = 20000;

    private Context mContext;
    private View mListView;
    private View mLoadingView;
    private View mProgressContainer;
    private View mErrorContainer;
    private TextView mLoadingText;
    private TextView mHintText;
    private View mReload;
    private View.OnClickListener mRetryListener;
    private String mLoadingMessage;
    /**
     * True when the loading view took the list's slot in its parent, false when it lies over the
     * list.
     */
    private boolean mInPlace;
    /**
     * Visibility the list had before it was hidden in place; dismiss() puts it back.
     */
    private int mListVisibility;
    /**
     * Bound to the main looper, so the timeout always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            showError();
        }
    };

    public DataLoadingBuilder(Context context, View listView) {
        mContext = context;
        mListView = listView;
    }

    public View showLoading() {
        return show("努力加载中...");
    }

    public View showSearchLoading() {
        return show("正在搜索...");
    }

    /**
     * Can be called before or after showing: if the view already exists, the retry button follows
     * at once whether a listener is set; otherwise showError reads the listener later.
     */
    public void setOnRetryClickListener(View.OnClickListener listener) {
        mRetryListener = listener;
        if (mReload != null) {
            mReload.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removing the pending timeout first keeps it from switching the view to the error part after
     * dismissal. Repeated calls do nothing more once the view has no parent.
     */
    public void dismiss() {
        mHandler.removeCallbacks(mTimeout);
        if (mLoadingView != null && mLoadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
            if (mInPlace && mListView != null) {
                mListView.setVisibility(mListVisibility);
            }
        }
    }

    public void onDestroy() {
        dismiss();
        mRetryListener = null;
        mLoadingView = null;
        mListView = null;
        mContext = null;
    }

    /**
     * The view must exist before attach(), and any earlier timeout is cancelled before a new one
     * is posted, so repeated calls leave at most one pending. Example: show() at t=0 with a
     * network shows the error at t=20s unless dismiss() or another show() comes first.
     */
    private View show(String message) {
        ensureView();
        mLoadingMessage = message;
        attach();
        mHandler.removeCallbacks(mTimeout);
        if (isNetworkAvailable()) {
            mProgressContainer.setVisibility(View.VISIBLE);
            mErrorContainer.setVisibility(View.GONE);
            mLoadingText.setText(message);
            mHandler.postDelayed(mTimeout, TIMEOUT_MS);
        } else {
            showError();
        }
        return mLoadingView;
    }

    private void showError() {
        if (mLoadingView == null) {
            return;
        }
        mProgressContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
        // The hint reflects the network at the moment of failure: connected means the data did not
        // come in time (kd_fail), disconnected gives kd_net_error.
        mHintText.setText(isNetworkAvailable() ? R.string.kd_fail : R.string.kd_net_error);
        mReload.setVisibility(mRetryListener != null ? View.VISIBLE : View.GONE);
    }

    private void ensureView() {
        if (mLoadingView != null) {
            return;
        }
        // Inflated without a parent; attach() supplies the layout params.
        mLoadingView = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
        mProgressContainer = mLoadingView.findViewById(R.id.progress_container);
        mErrorContainer = mLoadingView.findViewById(R.id.error_container);
        mLoadingText = (TextView) mLoadingView.findViewById(R.id.loading_text);
        mHintText = (TextView) mLoadingView.findViewById(R.id.hint_text);
        mReload = mLoadingView.findViewById(R.id.reload);
        mReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read before show(), and show() checks the network again, so a
                // tap while still offline shows the error again and still calls the listener.
                View.OnClickListener listener = mRetryListener;
                show(mLoadingMessage);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    private void attach() {
        // Returns without attaching when the view already has a parent (a second show) or the list
        // has no parent to share.
        if (mLoadingView.getParent() != null || mListView == null
                || !(mListView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mListView.getParent();
        if (parent instanceof FrameLayout || parent instanceof RelativeLayout) {
            mInPlace = false;
            ViewGroup.LayoutParams lp = parent instanceof FrameLayout
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Index plus one puts the loading view just after the list, so it draws above it at
            // full size.
            parent.addView(mLoadingView, parent.indexOfChild(mListView) + 1, lp);
        } else {
            mInPlace = true;
            mListVisibility = mListView.getVisibility();
            // Inserted at the list's own index with the list's layout params, so it takes the
            // list's place in a LinearLayout or similar parent; the list is then hidden.
            parent.addView(mLoadingView, parent.indexOfChild(mListView), mListView.getLayoutParams());
            mListView.setVisibility(View.GONE);
        }
    }

    private boolean isNetworkAvailable() {
        // With no context left the network counts as unavailable.
        if (mContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network counts as available, so loading runs on to the
        // timeout.
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
