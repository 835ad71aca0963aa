/*
 * Keeps the current user's profile in memory (currentUser) and in JSON and text files under the
 * user cache directory, and keeps it in step with the server. Edits to nickname, gender, birthday
 * and avatar are first written to per-field pending files, which the read methods prefer over
 * currentUser; when the network is reachable, a request is sent and the pending file is deleted
 * once it succeeds. A login marker file holds the account id, which becomes a per-account
 * subdirectory for every path while isLogining is true; otherwise paths fall under the cache root.
 * Network-up broadcasts and authorization events run initialize and then doSyncWithServer, which
 * resends pending edits and reloads the profile. Changes are announced to other components as
 * EventBus events.
 */
package com.caldevio.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.UserDetail;
import com.caldevio.core.request.DefaultFileDownloader;
import com.caldevio.core.request.FileDownloader;
import com.caldevio.core.request.GetUserDetailRequest;
import com.caldevio.core.request.UpdateUserInfoRequest;
import com.caldevio.core.request.UploadPhotoRequest;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.Md5Util;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Process-wide singleton reached through getInstance; the private constructor subscribes to a
 * local broadcast and to EventBus, and recycle removes both subscriptions.
 */
public class UserService extends BaseService {


    public static final String TAG = UserService.class.getName();
    public static final String USER_DETAIL_CACHE_FILE_NAME = "userDetail.dat";
    /**
     * The marker file's name is a hex MD5 digest computed when the class loads; its content is the
     * user id written by login and read back by getUserLoginName and currentAccountFilePath.
     */
    public static final String USER_LOGIN_FILE_NAME = Md5Util.getStringMD5("login") + ".dat";
    public static final String USER_NICKNAME_CACHE_FILE_NAME = "nick.dat";
    public static final String USER_GENDER_CACHE_FILE_NAME = "gender.dat";
    public static final String USER_BIRTHDAY_CACHE_FILE_NAME = "birthday.dat";
    /**
     * Holds a locally chosen avatar that the server has not yet confirmed; updateAvatar copies it
     * over the plain avatar file only after the upload and the headUrl update both succeed.
     */
    public static final String USER_AVATAR_CACHE_FILE_NAME_NEW = "avatar.new.jpg";
    public static final String USER_AVATAR_CACHE_FILE_NAME = "avatar.jpg";

    private static UserService sInstance;
    /**
     * May be null until a cache file or a server response fills it; the add methods further down
     * create it on demand, and loadUserDetail merges server data into it instead of replacing it.
     */
    private UserDetail currentUser;

    /**
     * Synchronized lazy creation, so the constructor and its receiver and EventBus registrations
     * run only once, on the first call.
     */
    public static synchronized UserService getInstance() {
        if (sInstance == null) {
            sInstance = new UserService();
        }
        return sInstance;
    }



    /**
     * Resyncs only on a network-up broadcast (the extra defaults to true when absent) and only
     * while the last sync is not marked done and the user is authorized, so repeated network-up
     * broadcasts after a finished sync do nothing.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                boolean status = intent.getBooleanExtra("network_state_key", true);
                if (status) {
                    if (!isSyncedWithServerDone() && AuthService.getInstance().isAuthorized()) {
                        initialize();
                        doSyncWithServer();
                    }
                }
            }
        }
    };

    private UserService() {
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver,
                new IntentFilter("com.caldevio.kada.network_changed"));

        // Registration makes EventBus deliver AuthService.AuthorizedSuccessEvent and
        // BookService.SyncReadingHistoryDoneEvent to the two onEvent methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void recycle(){
        super.recycle();
        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Carries the logged-in user id; the event classes after it are payload-free markers that say
     * which part of the profile changed.
     */
    public static class LoginEvent{
        String userId;

        public LoginEvent(String userId){
            this.userId = userId;
        }

        public String getUserId(){
            return this.userId;
        }
    }
    public static class LogoutEvent{
    }

    public static class ReadInfoChangedEvent {
    }

    public static class BirthdayChangedEvent {
    }

    public static class GenderChangedEvent {
    }

    public static class NickNameChangedEvent {
    }

    public static class TabcontrolAnim {
    }

    public static class AvatarChangedEvent {
    }

    public static class AvatarFetchedEvent {
    }


    /**
     * Login state comes only from whether the marker file exists; it should be set before
     * initialize, because every path method picks its directory from isLogining.
     */
    public void initLoginState()
    {
        String filePath = KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME;
        boolean bIsLogining = FileUtils.fileExist(filePath);
        this.setIsLogining(bIsLogining);
    }

    @Override
    public void initialize(){
        super.initialize();
        String filePath = "";
        // Same per-account versus cache-root choice that every path helper in this class makes.
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        }
        String data = FileUtils.readStringFromFile(filePath);
        if (data != null && data.length() > 0) {
            UserDetail detail = null;
            try {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<UserDetail>() {
                }.getType();
                detail = gson.fromJson(data.toString(), type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A parse failure leaves detail null and so clears currentUser, while a missing or
            // empty file leaves the previous value in place.
            currentUser = detail;
        }
        // Downloads the avatar only when a non-empty head URL is known and neither avatar file is
        // on disk, as on first launch after the profile cache is restored.
        if(currentUser != null
                && currentUser.getUserInfo() != null
                && currentUser.getUserInfo().getHeadUrl() != null
                && currentUser.getUserInfo().getHeadUrl().length() > 0
                && !FileUtils.fileExist(getAvatarFileNew())
                && !FileUtils.fileExist(getAvatarFile())) {
            downloadAvatarFile(currentUser.getUserInfo().getHeadUrl(), getAvatarFile());
        }
    }

    /**
     * Clearing the flag first lets the network receiver retry later if this sync cannot run; the
     * profile is reloaded from disk before the pending edits are sent.
     */
    public void onEvent(AuthService.AuthorizedSuccessEvent event) {
        setSyncedWithServerDone(false);
        initialize();
        doSyncWithServer();
    }

    /**
     * Does nothing offline or when not authorized. Pending files are pushed in order (nickname,
     * gender, birthday, avatar); each update call rewrites its file and resets the sync flag to
     * false, then a forced reload is queued.
     */
    protected void doSyncWithServer() {
        if (KaDaApplication.isReachable()) {
            if (AuthService.getInstance().isAuthorized()) {
                if(FileUtils.fileExist(getUserNicknameCacheFile()))
                    updateNickName(FileUtils.readStringFromFile(getUserNicknameCacheFile()));
                if(FileUtils.fileExist(getUserGenderCacheFile()))
                    updateGender(FileUtils.readStringFromFile(getUserGenderCacheFile()));
                if(FileUtils.fileExist(getUserBirthdayCacheFile()))
                    updateBirthday(FileUtils.readStringFromFile(getUserBirthdayCacheFile()));
                if(FileUtils.fileExist(getAvatarFileNew()))
                    updateAvatar(getAvatarFileNew());
                loadUserDetail(new DefaultCallback<UserDetail>() {
                    @Override
                    public void onDataReceived(UserDetail data) {
                        // Posted only after a successful reload, so every profile view refreshes
                        // even when loadUserDetail found no nickname change of its own.
                        EventBus.getDefault().post(new NickNameChangedEvent());
                        EventBus.getDefault().post(new AvatarFetchedEvent());
                        EventBus.getDefault().post(new GenderChangedEvent());
                        EventBus.getDefault().post(new BirthdayChangedEvent());

                    }
                }, true);
                // Set once the requests are queued, before any reply arrives; this final
                // assignment overrides the false written by each update call above.
                setSyncedWithServerDone(true);
            }
        }
    }

    /**
     * After the reading history has been synced, forces a reload with no callback so the read
     * counters in currentUser come from the server.
     */
    public void onEvent(BookService.SyncReadingHistoryDoneEvent event) {
        loadUserDetail(null, true);
    }


    /**
     * With isNew, the whole user cache directory is wiped first, which removes the old marker, old
     * pending files and old profile before the new id is written.
     */
    public void login(String userId, boolean isNew) {
        setSyncedWithServerDone(false);

        if (isNew) {
            FileUtils.deleteAllFiles(KaDaApplication.getUserCachePath());
        }
        if (userId != null && userId.length() > 0) {
            FileUtils.saveStringToFile(userId, KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME);
            // Creates the per-account directory named after the user id, which
            // currentAccountFilePath later resolves from the marker content.
            String filePath = KaDaApplication.getUserCachePath() + File.separator + userId;
            FileUtils.makeDirIfNoExist(filePath);
        }

        String filePath = "";
        // login itself never changes isLogining, so the directory used here depends on a prior
        // setIsLogining or initLoginState call.
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        }
        String data = FileUtils.readStringFromFile(filePath);
        if (data != null && data.length() > 0) {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<UserDetail>() {
            }.getType();
            UserDetail detail = gson.fromJson(data.toString(), type);
            currentUser = detail;
        } else {
            currentUser = null;
        }
    }

    public void deleteLoginFile()
    {
        String filePath = KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME;
        if(FileUtils.fileExist(filePath)) {
            FileUtils.removeFile(KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME);
        }
    }

    /**
     * Removes the marker, then reloads currentUser from the cache the same way login does, leaving
     * it null when no cached profile is readable.
     */
    public void logout() {
        setSyncedWithServerDone(false);

        deleteLoginFile();
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
        }
        String data = FileUtils.readStringFromFile(filePath);
        if (data != null && data.length() > 0) {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<UserDetail>() {
            }.getType();
            UserDetail detail = gson.fromJson(data.toString(), type);
            currentUser = detail;
        } else {
            currentUser = null;
        }
    }

    /**
     * Writes the JSON to the per-account or root profile file, overwriting the previous copy;
     * every profile mutation in this class persists through here.
     */
    protected void saveUserDetailToCache(UserDetail detail) {
        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<UserDetail>() {
        }.getType();
        String string = gson.toJson(detail, type);
        if (string.length() > 0) {
            String filePath = "";
            if (isLogining()) {
                filePath = currentAccountFilePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
            } else {
                filePath = KaDaApplication.getUserCachePath() + File.separator + USER_DETAIL_CACHE_FILE_NAME;
            }
            FileUtils.saveStringToFile(string, filePath);
        }
    }

    //load user detail( basic info + reading history )
    public void loadUserDetail(final DefaultCallback<UserDetail> callback, boolean byForce) {
        if (byForce) {
            GetUserDetailRequest request = new GetUserDetailRequest(new Listener<UserDetail>() {
                @Override
                public void onResponse(UserDetail response) {
                    // Starting with a single space instead of an empty string makes any non-empty
                    // server head URL differ when there was no previous user, so the avatar is
                    // downloaded.
                    String oldAvatarUrl = " " ;
                    String oldNickName = "";
                    if (currentUser != null && currentUser.getUserInfo() != null) {
                        oldAvatarUrl = currentUser.getUserInfo().getHeadUrl();
                    }
                    if (currentUser != null && currentUser.getUserInfo() != null) {
                        oldNickName = currentUser.getUserInfo().getNick();
                    }
                    if (response != null) {
                        if (currentUser != null) {
                            // The correct-question count is kept from the local copy: the server's
                            // userInfo replaces the local one, then the saved count is written
                            // back. Listen info is left untouched because only userInfo and
                            // readInfo are replaced.
                            int num = 0;
                            if (currentUser.getUserInfo() != null) {
                                num = currentUser.getUserInfo().getCorrectQuestionNum();
                            }

                            currentUser.setUserInfo(response.getUserInfo().clone());
                            currentUser.getUserInfo().setCorrectQuestionNum(num);
                            currentUser.setReadInfo(response.getReadInfo().clone());
                        } else {
                            currentUser = response.clone();
                        }
                        saveUserDetailToCache(currentUser);
                    }
                    // With && binding tighter than ||, this downloads when the URL changed
                    // ignoring case, or when neither avatar file exists. For example, old "a.jpg"
                    // and new "A.JPG" count as unchanged, so nothing is fetched while a file is on
                    // disk.
                    if (currentUser != null
                            && currentUser.getUserInfo() != null
                            && currentUser.getUserInfo().getHeadUrl() != null
                            && currentUser.getUserInfo().getHeadUrl().length() > 0
                            && (oldAvatarUrl !=null && currentUser.getUserInfo().getHeadUrl().compareToIgnoreCase(oldAvatarUrl) != 0
                            || !FileUtils.fileExist(getAvatarFileNew()) && !FileUtils.fileExist(getAvatarFile()))) {
                        downloadAvatarFile(currentUser.getUserInfo().getHeadUrl(), getAvatarFile());
                    }
                    // Posts only on a real change, so a reload that returns the same nickname
                    // stays silent.
                    if (currentUser != null && currentUser.getUserInfo() != null
                            && currentUser.getUserInfo().getNick() != null
                            && !currentUser.getUserInfo().getNick().equals(oldNickName)) {
                        EventBus.getDefault().post(new NickNameChangedEvent());
                    }

                    if (callback != null) {
                        // The callback receives the raw server response, not the merged
                        // currentUser, and may receive null.
                        callback.onDataReceived(response);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        // Network failures leave currentUser and the cache files as they were.
                        callback.onException(error.getMessage());
                    }
                }
            });
            KaDaApplication.getInstance().addToRequestQueue(request, TAG);
        }
    }

    /**
     * When true, every cache path resolves inside the account directory named by the marker file.
     */
    boolean isLogining = false;

    public void setIsLogining(boolean logining) {
        this.isLogining = logining;
    }

    public boolean isLogining() {
        return isLogining;
    }

    /**
     * Returns only the userInfo part as JSON, or "{}" when nothing is loaded.
     */
    public String getCurrentUserInfo() {
        if (currentUser != null && currentUser.getUserInfo() != null) {
            Gson gson = new Gson();
            return gson.toJson(currentUser.getUserInfo());
        }
        return "{}";
    }

    public String getUserLoginName()
    {
        String filePath = KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME;
        return FileUtils.fileExist(filePath) ? FileUtils.readStringFromFile(filePath) : null;
    }

    /**
     * Uses the marker content as a directory name: a marker holding "u1" gives cacheRoot/u1.
     * Returns null when the marker is missing or empty.
     */
    public String currentAccountFilePath() {
        String filePath = KaDaApplication.getUserCachePath() + File.separator + USER_LOGIN_FILE_NAME;
        if(FileUtils.fileExist(filePath)){
            String phoneNum = FileUtils.readStringFromFile(filePath);
            if(phoneNum != null && phoneNum.length() > 0){
                return KaDaApplication.getUserCachePath() + File.separator + phoneNum;
            }
        }
        return null;

    }

    /**
     * A non-empty pending nickname file wins over the server copy, so the user sees an unsynced
     * edit at once; the value may still be null if UserInfo holds no nickname.
     */
    public String currentUserNickName() {
        String nickName = "";
        if(FileUtils.fileExist(getUserNicknameCacheFile())){
            nickName = FileUtils.readStringFromFile(getUserNicknameCacheFile());
            if(nickName != null && nickName.length() > 0){
                return nickName;
            }
        }

        if (currentUser != null && currentUser.getUserInfo() != null) {
            nickName = currentUser.getUserInfo().getNick();
        } else {
            nickName = "";
        }
        return nickName;
    }

    /**
     * Same precedence as the nickname: pending gender file first, then currentUser, then "".
     */
    public String currentUserGender() {
        String gender = "";
        if(FileUtils.fileExist(getUserGenderCacheFile())){
            gender = FileUtils.readStringFromFile(getUserGenderCacheFile());
            if(gender != null && gender.length() > 0){
                return gender;
            }
        }

        if (currentUser != null && currentUser.getUserInfo() != null) {
            gender = currentUser.getUserInfo().getGender();
        } else {
            gender = "";
        }
        return gender;
    }

    /**
     * Same precedence as the nickname: pending birthday file first, then currentUser, then "".
     */
    public String currentUserBirthday() {
        String birthday = "";
        if(FileUtils.fileExist(getUserBirthdayCacheFile())){
            birthday = FileUtils.readStringFromFile(getUserBirthdayCacheFile());
            if(birthday != null && birthday.length() > 0){
                return birthday;
            }
        }

        if (currentUser != null && currentUser.getUserInfo() != null) {
            birthday = currentUser.getUserInfo().getBirthday();
        } else {
            birthday = "";
        }
        return birthday;
    }

    /**
     * The unconfirmed new avatar takes priority over the confirmed one; decodeFile yields null for
     * a file it cannot decode.
     */
    public Bitmap currentUserAvatar(){
        if(FileUtils.fileExist(getAvatarFileNew()))
            return BitmapFactory.decodeFile(getAvatarFileNew());
        if(FileUtils.fileExist(getAvatarFile()))
            return BitmapFactory.decodeFile(getAvatarFile());
        return null;
    }

    /**
     * The getters below default to zero when no profile or sub-record is loaded.
     */
    public int currentUserReadNumber() {
        int readNum = 0;
        if (currentUser != null && currentUser.getReadInfo() != null) {
            readNum = currentUser.getReadInfo().getReadNumber();
        }
        return readNum;
    }
    public int currentCorrectNumber() {
        int correctNum = 0;
        if (currentUser != null && currentUser.getUserInfo() != null) {
            correctNum = currentUser.getUserInfo().getCorrectQuestionNum();
        }
        return correctNum;
    }

    public long currentUserReadTimes() {
        long readTimes = 0;
        if (currentUser != null && currentUser.getReadInfo() != null) {
            readTimes = currentUser.getReadInfo().getReadTimes();
        }
        return readTimes;
    }

    /**
     * Each add method below creates any missing detail or sub-record, adds the delta to the stored
     * value and persists the whole profile. Only the two read counters post ReadInfoChangedEvent.
     */
    public void addUserReadNumber(int addNum) {
        if (currentUser == null) {
            currentUser = new UserDetail();
        }
        if (currentUser.getReadInfo() == null) {
            currentUser.setReadInfo(new UserDetail.ReadInfo());
        }
        currentUser.getReadInfo().setReadNumber(currentUser.getReadInfo().getReadNumber() + addNum);
        saveUserDetailToCache(currentUser);
        postEvent(new ReadInfoChangedEvent());
    }

    public void addUserReadTimes(int addReadTimes) {
        if (currentUser == null) {
            currentUser = new UserDetail();
        }
        if (currentUser.getReadInfo() == null) {
            currentUser.setReadInfo(new UserDetail.ReadInfo());
        }
        currentUser.getReadInfo().setReadTimes(currentUser.getReadInfo().getReadTimes() + addReadTimes);
        saveUserDetailToCache(currentUser);
        postEvent(new ReadInfoChangedEvent());
    }

    /**
     * This count survives server reloads because loadUserDetail copies the local value back over
     * the server's.
     */
    public void addCurrectNumber(int addNum) {
        if (currentUser == null) {
            currentUser = new UserDetail();
        }
        if (currentUser.getUserInfo() == null) {
            currentUser.setUserInfo(new UserDetail.UserInfo());
        }
        currentUser.getUserInfo().setCorrectQuestionNum(currentUser.getUserInfo().getCorrectQuestionNum() + addNum);
        saveUserDetailToCache(currentUser);
    }

    public void addUserListenNumber(int addNum) {
        if (currentUser == null) {
            currentUser = new UserDetail();
        }
        if (currentUser.getListenInfo() == null) {
            currentUser.setListenInfo(new UserDetail.ListenInfo());
        }
        currentUser.getListenInfo().setListenNumber(currentUser.getListenInfo().getListenNumber() + addNum);
        saveUserDetailToCache(currentUser);
    }

    public void addUserListenTimes(int addReadTimes) {
        if (currentUser == null) {
            currentUser = new UserDetail();
        }
        if (currentUser.getListenInfo() == null) {
            currentUser.setListenInfo(new UserDetail.ListenInfo());
        }
        currentUser.getListenInfo().setListenTimes(currentUser.getListenInfo().getListenTimes() + addReadTimes);
        saveUserDetailToCache(currentUser);
    }

    public long currentUserListenTimes() {
        long listenTimes = 0;
        if (currentUser != null && currentUser.getListenInfo() != null) {
            listenTimes = currentUser.getListenInfo().getListenTimes();
        }
        return listenTimes;
    }

    //-------------------userinfo modify----------------------

    public String getUserNicknameCacheFile() {
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_NICKNAME_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_NICKNAME_CACHE_FILE_NAME;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }
        return filePath;
    }

    public String getUserGenderCacheFile(){
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_GENDER_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_GENDER_CACHE_FILE_NAME;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }
        return filePath;
    }

    public String getUserBirthdayCacheFile() {
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_BIRTHDAY_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_BIRTHDAY_CACHE_FILE_NAME;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }
        return filePath;
    }

    public String getAvatarFileNew(){
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_AVATAR_CACHE_FILE_NAME_NEW;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_AVATAR_CACHE_FILE_NAME_NEW;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }
        return filePath;
    }

    public String getAvatarFile(){
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_AVATAR_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_AVATAR_CACHE_FILE_NAME;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Writes the pending gender file whether or not it differs, then posts the change at once so
     * views update before any server reply.
     */
    public void updateGender(final String gender) {
        setSyncedWithServerDone(false);
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_GENDER_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_GENDER_CACHE_FILE_NAME;
        }
        if (FileUtils.fileExist(filePath)
                && FileUtils.readStringFromFile(filePath).compareToIgnoreCase(gender) != 0) {
            FileUtils.removeFile(filePath);
            FileUtils.saveStringToFile(gender, filePath);
        } else {
            FileUtils.saveStringToFile(gender, filePath);
        }
        EventBus.getDefault().post(new GenderChangedEvent());
        final String filePathTmp = filePath;
        // When offline or when the request fails, the pending file stays and doSyncWithServer
        // resends it on a later sync.
        if (KaDaApplication.isReachable()) {
            updateUserInfo("gender", gender, new DefaultCallback<Void>(null) {
                @Override
                public void onDataReceived(Void data) {
                    // On success the server value becomes the in-memory and cached value and the
                    // pending file is removed, so reads fall back to currentUser.
                    setSyncedWithServerDone(true);
                    if (currentUser != null && currentUser.getUserInfo() != null) {
                        currentUser.getUserInfo().setGender(gender);
                    }
                    saveUserDetailToCache(currentUser);
                    FileUtils.removeFile(filePathTmp);
                }
            });
        }
    }

    /**
     * Same flow as updateGender: save pending file, post event, send if reachable, clean up on
     * success.
     */
    public void updateBirthday(final String date) {
        setSyncedWithServerDone(false);
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_BIRTHDAY_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_BIRTHDAY_CACHE_FILE_NAME;
        }
        if (FileUtils.fileExist(filePath)
            && FileUtils.readStringFromFile(filePath).compareToIgnoreCase(date) != 0) {
                FileUtils.removeFile(filePath);
                FileUtils.saveStringToFile(date, filePath);
        } else {
            FileUtils.saveStringToFile(date, filePath);
        }
        EventBus.getDefault().post(new BirthdayChangedEvent());
        final String filePathTmp = filePath;
        if (KaDaApplication.isReachable()) {
            updateUserInfo("birthday", date, new DefaultCallback<Void>(null) {
                @Override
                public void onDataReceived(Void data) {
                    setSyncedWithServerDone(true);
                    if (currentUser != null && currentUser.getUserInfo() != null) {
                        currentUser.getUserInfo().setBirthday(date);
                    }
                    saveUserDetailToCache(currentUser);
                    FileUtils.removeFile(filePathTmp);
                }
            });
        }
    }

    /**
     * Same flow as updateGender, but the comparison is case-sensitive, so "Amy" to "amy" counts as
     * a change.
     */
    public void updateNickName(final String nickName) {
        setSyncedWithServerDone(false);
        String filePath = "";
        if (isLogining()) {
            filePath = currentAccountFilePath() + File.separator + USER_NICKNAME_CACHE_FILE_NAME;
        } else {
            filePath = KaDaApplication.getUserCachePath() + File.separator + USER_NICKNAME_CACHE_FILE_NAME;
        }
        if (FileUtils.fileExist(filePath)
                && FileUtils.readStringFromFile(filePath).compareTo(nickName) != 0) {
            FileUtils.removeFile(filePath);
            FileUtils.saveStringToFile(nickName, filePath);
        } else {
            FileUtils.saveStringToFile(nickName, filePath);
        }
        EventBus.getDefault().post(new NickNameChangedEvent());
        final String filePathTmp = filePath;
        if (KaDaApplication.isReachable()) {
            updateUserInfo("nick", nickName, new DefaultCallback<Void>(null) {
                @Override
                public void onDataReceived(Void data) {
                    setSyncedWithServerDone(true);

                    if (currentUser != null && currentUser.getUserInfo() != null) {
                        currentUser.getUserInfo().setNick(nickName);
                    }
                    saveUserDetailToCache(currentUser);
                    setSyncedWithServerDone(true);
                    FileUtils.removeFile(filePathTmp);
                }
            });
        }
    }

    /**
     * Moves the picked image into the new-avatar slot and deletes the source, unless the source
     * already is that slot (compared ignoring case), as when doSyncWithServer resends a pending
     * avatar.
     */
    public void updateAvatar(String localFilePath) {
        setSyncedWithServerDone(false);
        if(localFilePath.compareToIgnoreCase(getAvatarFileNew()) != 0) {
            FileUtils.removeFile(getAvatarFileNew());
            FileUtils.copyTo(localFilePath, getAvatarFileNew());
            FileUtils.removeFile(localFilePath);
        }
        if (KaDaApplication.isReachable()) {
            UploadPhotoRequest request = new UploadPhotoRequest(new Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    // The upload reply is taken as the new head URL and written to the profile
                    // through a separate field update.
                    updateUserInfo("headUrl", response, new DefaultCallback<Void>(null) {
                        @Override
                        public void onDataReceived(Void data) {
                            setSyncedWithServerDone(true);

                            if (currentUser != null && currentUser.getUserInfo() != null) {
                                currentUser.getUserInfo().setHeadUrl(response);
                            }
                            saveUserDetailToCache(currentUser);

                            // Only after both requests succeed is the new image promoted to the
                            // plain avatar file and the pending copy removed; on any failure it
                            // stays for the next sync.
                            FileUtils.removeFile(getAvatarFile());
                            FileUtils.copyTo(getAvatarFileNew(), getAvatarFile());
                            FileUtils.removeFile(getAvatarFileNew());
                            EventBus.getDefault().post(new AvatarChangedEvent());
                        }
                    });
                }
            }, getAvatarFileNew());
            KaDaApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Sends one named profile field and its value; success reaches the callback as null data,
     * failure as the error message.
     */
    protected void updateUserInfo(final String filedName, final String value,
                                  final ApiCallback<Void> callback) {
        UpdateUserInfoRequest request = new UpdateUserInfoRequest(
                new Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        if(callback != null)
                            callback.onDataReceived(null);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null)
                            callback.onException(error.getMessage());
                    }
                }, filedName, value);
        KaDaApplication.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Guards against concurrent avatar downloads. A call made while one is running is dropped, not
     * queued, even if its URL differs.
     */
    boolean isDownloadingAvatarFile = false;

    protected void downloadAvatarFile(String avatarUrl, final String toFilePath) {
        if (!isDownloadingAvatarFile) {
            isDownloadingAvatarFile = true;
            FileDownloader downloader = new DefaultFileDownloader(avatarUrl, toFilePath, new DefaultCallback<String>(null) {
                @Override
                public void onDataReceived(String data) {
                    // The flag is cleared on both success and failure, so a failed download does
                    // not block later attempts; the fetched event is posted only on success.
                    isDownloadingAvatarFile = false;
                    EventBus.getDefault().post(new AvatarFetchedEvent());
                }

                @Override
                public void onException(String cause) {
                    isDownloadingAvatarFile = false;
                }
            });
            KaDaApplication.getInstance().addToRequestQueue(downloader);
        }
    }
}
