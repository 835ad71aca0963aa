// Small replacement of the extended Volley fork the app was built on: worker threads that run requests.
package com.android.volley;

import com.android.volley.error.VolleyError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs added requests on a few worker threads through a {@link Network}. Requests wait until
 * {@link #start()}; {@link #stop()} ends the workers.
 */
public class RequestQueue {
    private static final int THREAD_POOL_SIZE = 4;

    private final Network mNetwork;
    private final BlockingQueue<Request<?>> mQueue = new LinkedBlockingQueue<Request<?>>();
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    private Dispatcher[] mDispatchers;

    /** The cache is not consulted: no request the app makes is served from a cache. */
    public RequestQueue(Cache cache, Network network) {
        mNetwork = network;
    }

    public synchronized void start() {
        stop();
        mDispatchers = new Dispatcher[THREAD_POOL_SIZE];
        for (int i = 0; i < THREAD_POOL_SIZE; i++) {
            mDispatchers[i] = new Dispatcher(i);
            mDispatchers[i].start();
        }
    }

    public synchronized void stop() {
        if (mDispatchers != null) {
            for (Dispatcher d : mDispatchers) {
                d.quit();
            }
            mDispatchers = null;
        }
    }

    public <T> Request<T> add(Request<T> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        mQueue.add(request);
        return request;
    }

    /** Cancels every queued or running request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    private class Dispatcher extends Thread {
        private volatile boolean mQuit;

        Dispatcher(int index) {
            super("Volley-" + index);
            setDaemon(true);
        }

        void quit() {
            mQuit = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!mQuit) {
                Request<?> request;
                try {
                    request = mQueue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                try {
                    if (!request.isCanceled()) {
                        NetworkResponse response = mNetwork.performRequest(request);
                        if (!request.isCanceled()) {
                            request.dispatchResponse(response);
                        }
                    }
                } catch (VolleyError e) {
                    request.deliverError(e);
                } catch (RuntimeException e) {
                    request.deliverError(new VolleyError(String.valueOf(e)));
                } finally {
                    // Like the delivery, on the main looper: cancelAll there until then still stops it.
                    final Request<?> done = request;
                    done.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(done);
                        }
                    });
                }
            }
        }
    }
}
