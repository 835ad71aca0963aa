// Small replacement of the extended Volley fork the app was built on: a listener that a background thread waits on.
package com.android.volley.toolbox;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Pass it as a request's listener, add the request, then block in {@link #get()} or
 * {@link #get2()} (never on the main thread). A cancelled future makes a waiting get throw
 * InterruptedException.
 */
public class RequestFuture<T> extends Listener<T> implements Future<T> {
    private Request<?> mRequest;
    private boolean mResultReceived;
    private T mResult;
    private VolleyError mException;
    private boolean mCancelled;

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<E>();
    }

    private RequestFuture() {
    }

    /** Ties the request to this future, so cancelling the future cancels the request. */
    public void setRequest(Request<?> request) {
        mRequest = request;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Request<?> request;
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            mCancelled = true;
            request = mRequest;
            notifyAll();
        }
        if (request != null) {
            request.cancel();
        }
        return true;
    }

    /** The result; a request error comes wrapped in an ExecutionException. */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(0);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long ms = TimeUnit.MILLISECONDS.convert(timeout, unit);
        return doGet(ms > 0 ? ms : 1);
    }

    /** The result; a request error is thrown as the VolleyError itself. */
    public T get2() throws InterruptedException, ExecutionException, VolleyError {
        synchronized (this) {
            waitDone(0);
            if (mException != null) {
                throw mException;
            }
            return mResult;
        }
    }

    private synchronized T doGet(long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        if (!waitDone(timeoutMs)) {
            throw new TimeoutException();
        }
        if (mException != null) {
            throw new ExecutionException(mException);
        }
        return mResult;
    }

    /** Waits until done (0: no limit); returns false on timeout. */
    private boolean waitDone(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isDone()) {
            if (timeoutMs == 0) {
                wait(0);
            } else {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
        }
        if (mCancelled) {
            throw new InterruptedException("request cancelled");
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mResultReceived || mException != null || mCancelled;
    }

    @Override
    public synchronized void onResponse(T response) {
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        mException = error;
        notifyAll();
    }
}
