/*
 * Polls the server for messages once a user is authorized, and raises a red-dot flag when the
 * comment count grows. A timer started from initialize runs a task after 3 seconds and then every
 * 60 seconds. Each run sends a message request and compares the reply's comment count with the
 * last reply, which is cached as JSON in a file. It then posts a ShowRedDotEvent, stores the flag
 * in preferences and overwrites the cache. recycle cancels the timer.
 */
package com.caldevio.core.service;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.MessageVO;
import com.caldevio.core.request.GetMessageRequest;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.PrefsManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息/订阅
 *
 */
public class MessageService extends BaseService {
    public static final String MESSAGE_FILE_NAME = "message.dat";
    private static MessageService sInstance;

    private Timer timer;

    public static MessageService getInstance() {
        if (sInstance == null) {
            sInstance = new MessageService();
        }
        return sInstance;
    }

    public boolean isShowRedDot() {
        // Within this class the flag is only ever set to true, by the polling task, so clearing it
        // is left to callers of setShowRedDot.
        return PrefsManager.getInstance().getBoolean("isShowRedDot");
    }

    public void setShowRedDot(boolean isShowRedDot) {
        PrefsManager.getInstance().putBoolean("isShowRedDot", isShowRedDot);
    }

    /**
     * 红点变更事件
     */
    public static class ShowRedDotEvent {

    }

    @Override
    public void initialize() {
        startSchedule();
    }

    public void startSchedule() {
        // A non-null timer means polling is already scheduled, so repeat calls return without
        // adding a second task.
        if(timer ==null)
        {
            timer = new Timer();
        }
        else {
            return ;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks while not authorized send nothing, but the timer keeps running, so polling
                // begins on the first tick after login.
                if (AuthService.getInstance().isAuthorized()) {
                    Listener<MessageVO> responseListener = new Listener<MessageVO>() {

                        @Override
                        public void onResponse(MessageVO response) {
                            Gson gson = new Gson();
                            MessageVO cacheMessage = null;
                            if (FileUtils.fileExist(cacheFilePath())) {
                                String content = FileUtils.readStringFromFile(cacheFilePath());
                                // A missing or empty cache file leaves cacheMessage null, which
                                // sends the reply to the first-reply branch below.
                                if (content != null && content.length() > 0) {
                                    Type parsedType = new TypeToken<MessageVO>(){}.getType();
                                    cacheMessage = gson.fromJson(content, parsedType);
                                }
                            }
                            if (response != null && cacheMessage != null) {
                                // With a cached reply, the dot shows when the comment count grew.
                                if (cacheMessage.getCommentCount() < response.getCommentCount()) {
                                    //展示红点
                                    EventBus.getDefault().post(
                                            new MessageService.ShowRedDotEvent());
                                    MessageService.this.setShowRedDot(true);
                                }
                            }else if(response != null){
                                // With no cached reply, any positive count shows the dot; for
                                // example, a first reply with 2 comments.
                                if(response.getCommentCount()>0) {
                                    EventBus.getDefault().post(
                                            new MessageService.ShowRedDotEvent());
                                    MessageService.this.setShowRedDot(true);
                                }
                            }
                            // The reply is cached even when no dot is shown, so the next tick
                            // compares against the newest count.
                            FileUtils.saveStringToFile(gson.toJson(response), cacheFilePath());
                        }

                        // Errors are ignored, so the cache is left unchanged and the next tick
                        // retries.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    };
                    GetMessageRequest request = new GetMessageRequest(responseListener);
                    KaDaApplication.getInstance().addToRequestQueue(request);
                }
            }
        }, 3000,60000);
    }

    @Override
    public void recycle() {
        super.recycle();
        stopScheldule();
    }

    public void stopScheldule() {
        if(timer!=null) {
            // A cancelled Timer cannot schedule again, so nulling it lets startSchedule build a
            // fresh one.
            timer.cancel();
            timer = null;
        }
    }

    public String cacheFilePath() {
        return KaDaApplication.getMessageCachePath() + File.separator + MESSAGE_FILE_NAME;
    }
}
