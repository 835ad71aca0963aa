/*
 * Lazily builds one shared executor. A lock and a second null check make concurrent first calls
 * create it only once.
 */
package com.caldevio.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {
    private static final int KEEP_ALIVE = 10;

    private static Object mLockForMultiThreadPool = new Object();

    private static ExecutorService mMultiThreadPool;

    public static ExecutorService getMultiThreadPool() {
        if (mMultiThreadPool == null) {
            synchronized (mLockForMultiThreadPool) {
                if (mMultiThreadPool == null) {
                    // With no core threads and a SynchronousQueue, each task goes to an idle
                    // thread or starts a new one. Threads idle for 10 seconds exit, and the thread
                    // count has no practical cap.
                    mMultiThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                            KEEP_ALIVE, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable r) {
                                    return new Thread(r, "MultiThreadPool");
                                }
                            });
                }
            }
        }
        return mMultiThreadPool;
    }
}
