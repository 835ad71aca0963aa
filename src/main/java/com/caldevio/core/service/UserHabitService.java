/*
 * Buffers user-habit tracking events locally and uploads them to the server in the background.
 * track() saves each event through TrackingHelper, then starts doSyncWithServer() either when
 * isAppStartCommit is set or once 20 entries are stored. The sync loads the stored entries and
 * posts them on a worker thread in batches of 20, using a blocking request future. Whatever was
 * not posted is saved again through the handler from BaseService. The volatile isSyncingWithServer
 * flag stops a second sync from starting while one is running.
 */
package com.caldevio.core.service;

import android.os.Process;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Tracking;
import com.caldevio.core.request.UserHabitRequest;
import com.caldevio.core.tracking.TrackingHelper;
import com.caldevio.core.tracking.TrackingHelper.UserHabitInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UserHabitService extends BaseService {

    private static UserHabitService sInstance;

    /**
     * Creates the single shared instance lazily, on the first call.
     */
    public static UserHabitService getInstance() {
        if (null == sInstance) {
            sInstance = new UserHabitService();
        }
        return sInstance;
    }

    private UserHabitService() {
    }


    @Override
    public void recycle() {
        super.recycle();
    }

    /**
     * Set before the worker starts, and cleared when the worker finishes or when there is nothing
     * to send. It is volatile so the worker's reset is visible to the calling thread.
     */
    private volatile boolean isSyncingWithServer = false;

    /**
     * Returns without doing anything when the user is not authorized, when the network is not
     * reachable, or when a sync is already running.
     */
    protected void doSyncWithServer() {
        if (!AuthService.getInstance().isAuthorized()) {
            return;
        }

        boolean reachable = KaDaApplication.isReachable();

        if (!reachable) {
            return;
        }

        if (isSyncingWithServer) {
            return;
        }

        isSyncingWithServer = true;

        // Loaded on the calling thread before the worker starts, so events tracked after this
        // point wait for the next sync.
        final List<UserHabitInfo> list = TrackingHelper.loadUserHabitInfo(-1);
        if (list.size() == 0) {
            isSyncingWithServer = false;
            return;
        }
        Thread t = new Thread(new Runnable() {
            boolean postUserHabit = true;

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                List<UserHabitInfo> postedUserHabit = new ArrayList<UserHabitInfo>();
                if (list != null && list.size() > 0) {
                    // post in batches of 20
                    for (int i = 0; i < list.size(); i += 20) {
                        List<UserHabitInfo> tmpList = new ArrayList<UserHabitInfo>();
                        if (list.size() >= i + 20) {
                            for (int j = i; j < i + 20; j++) {
                                tmpList.add(list.get(j));
                            }
                        } else {
                            for (int j = i; j < list.size(); j++) {
                                tmpList.add(list.get(j));
                            }
                        }
                        RequestFuture<Void> future = RequestFuture.newFuture();
                        UserHabitRequest request = new UserHabitRequest(future, tmpList);
                        KaDaApplication.getInstance().addToRequestQueue(request);
                        try {
                            // Blocks the worker until the request finishes. Any failure stops the
                            // loop, so later batches are not sent.
                            future.get2();
                            postedUserHabit.addAll(tmpList);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            postUserHabit = false;
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            postUserHabit = false;
                        } catch (VolleyError e) {
                            e.printStackTrace();
                            postUserHabit = false;
                        }
                        if (!postUserHabit) {
                            break;
                        }
                    }
                }

                // Batches posted before the failure are left out, and only the remaining entries
                // are turned back into Tracking records. The save runs through getHandler() rather
                // than on the worker thread.
                if (!postUserHabit) {
                    // store the entries that were not posted again
                    final List<Tracking> saveList = new ArrayList<Tracking>();
                    for (int i = 0; i < list.size(); i++) {
                        if (!postedUserHabit.contains(list.get(i))) {
                            saveList.add(TrackingHelper.createWithUserHabitInfo(list.get(i)));
                        }
                    }
                    if (saveList.size() > 0) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                TrackingHelper.save(saveList);
                            }
                        });
                    }
                }

                // Reports success only when every batch was posted. The flag is cleared last,
                // after the save of unsent entries has been posted.
                setSyncedWithServerDone(postUserHabit);
                isSyncingWithServer = false;
            }
        });
        t.start();

    }

    /**
     * When true, every tracked event triggers a sync; otherwise syncing waits until 20 entries are
     * stored.
     */
    boolean isAppStartCommit = false;

    public void setIsAppStartCommit(boolean isAppStartCommit) {
        this.isAppStartCommit = isAppStartCommit;
    }

    public void track(UserHabitInfo event) {
        TrackingHelper.save(event);
        if (isAppStartCommit) {
            setSyncedWithServerDone(false);
            doSyncWithServer();
        } else {
            // Counts the stored entries of the user-habit tracking type. At 20 or more, for
            // example on the 20th saved event, a sync is started.
            long length = DatabaseManager.getInstance().trackingDB().count(TrackingHelper.TRACKING_TYPE_UserHabitInfo);
            if (length >= 20) {
                setSyncedWithServerDone(false);
                doSyncWithServer();
            }
        }

    }


    public static UserHabitInfo newUserHabit(String content,String name,String triggerTime){
        UserHabitInfo userHabitInfo = new UserHabitInfo();
        userHabitInfo.setContent(content);
        userHabitInfo.setName(name);
        userHabitInfo.setTriggerTime(triggerTime);
        return  userHabitInfo;
    }
}
