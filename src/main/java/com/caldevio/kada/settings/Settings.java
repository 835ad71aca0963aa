package com.caldevio.kada.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldevio.KaDaApplication;

import de.greenrobot.event.EventBus;

/**
 * The app's own settings and counters, kept in memory and in the "kada_settings" preferences
 * file. Every change is written at once (asynchronously); refreshToCache() writes all values
 * synchronously, for the moments just before the process may end. Changes that screens react to
 * are posted on EventBus.
 */
public class Settings {

    private static final String PREFS_NAME = "kada_settings";
    private static final String KEY_RUN_TIMES = "runTimes";
    private static final String KEY_VER_NAME = "verName";
    private static final String KEY_IS_SHOW_SETTING = "isShowSetting";
    private static final String KEY_LIMIT_TIME = "limitTime";
    private static final String KEY_DOWNLOAD_ONLY_NO_WIFI = "displayDownloadOnlyWhenNoWifi";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_AVATAR_CHANGE_TIMES = "avatarChangeTimes";

    private static Settings sInstance;

    private final SharedPreferences mPreferences;

    private int runTimes;
    private String verName;
    private boolean isShowSetting;
    private int limitTime;
    private boolean displayDownloadOnlyWhenNoWifi;
    private String birthday;
    private int avatarChangeTimes;

    public static synchronized Settings getInstance() {
        if (sInstance == null) {
            sInstance = new Settings();
        }
        return sInstance;
    }

    private Settings() {
        mPreferences = KaDaApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        runTimes = mPreferences.getInt(KEY_RUN_TIMES, 0);
        verName = mPreferences.getString(KEY_VER_NAME, "");
        // Until the parent has gone through the usage-time dialog once, it is shown.
        isShowSetting = mPreferences.getBoolean(KEY_IS_SHOW_SETTING, true);
        limitTime = mPreferences.getInt(KEY_LIMIT_TIME, 0);
        displayDownloadOnlyWhenNoWifi = mPreferences.getBoolean(KEY_DOWNLOAD_ONLY_NO_WIFI, false);
        birthday = mPreferences.getString(KEY_BIRTHDAY, "");
        avatarChangeTimes = mPreferences.getInt(KEY_AVATAR_CHANGE_TIMES, 0);
    }

    /**
     * How often the book tab has been opened; 0 on the first run after installing.
     */
    public synchronized int getRunTimes() {
        return runTimes;
    }

    public synchronized void addRunTimes() {
        runTimes++;
        mPreferences.edit().putInt(KEY_RUN_TIMES, runTimes).apply();
    }

    /**
     * The app version last seen, "" before the first save.
     */
    public synchronized String getVerName() {
        return verName;
    }

    public synchronized void setVerName(String verName) {
        this.verName = verName != null ? verName : "";
        mPreferences.edit().putString(KEY_VER_NAME, this.verName).apply();
    }

    /**
     * Whether the usage-time dialog is still to be shown (true until it has been set once).
     */
    public synchronized boolean getIsShowSetting() {
        return isShowSetting;
    }

    public synchronized void setIsShowSetting(boolean isShowSetting) {
        this.isShowSetting = isShowSetting;
        mPreferences.edit().putBoolean(KEY_IS_SHOW_SETTING, isShowSetting).apply();
    }

    /**
     * The usage-time limit in minutes; 0 means no limit.
     */
    public synchronized int getLimitTime() {
        return limitTime;
    }

    /**
     * Saves the usage-time limit (minutes, 0 for none) and posts SettingsChangedEvent, so the
     * screens restart their limit timer.
     */
    public void setLimitTime(int minutes) {
        synchronized (this) {
            limitTime = Math.max(0, minutes);
            mPreferences.edit().putInt(KEY_LIMIT_TIME, limitTime).apply();
        }
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    /**
     * Whether, without Wi-Fi, only downloaded books and stories are shown.
     */
    public synchronized boolean isDisplayDownloadOnlyWhenNoWifi() {
        return displayDownloadOnlyWhenNoWifi;
    }

    /**
     * Saves the choice and posts DisplayDownloadOnlyWhenNoWifiEvent, so the lists reload.
     */
    public void setDisplayDownloadOnlyWhenNoWifi(boolean displayDownloadOnlyWhenNoWifi) {
        synchronized (this) {
            this.displayDownloadOnlyWhenNoWifi = displayDownloadOnlyWhenNoWifi;
            mPreferences.edit().putBoolean(KEY_DOWNLOAD_ONLY_NO_WIFI, displayDownloadOnlyWhenNoWifi).apply();
        }
        EventBus.getDefault().post(new DisplayDownloadOnlyWhenNoWifiEvent());
    }

    /**
     * The child's birthday as yyyyMMdd, "" when not set.
     */
    public synchronized String getBirthday() {
        return birthday;
    }

    public synchronized void setBirthday(String birthday) {
        this.birthday = birthday != null ? birthday : "";
        mPreferences.edit().putString(KEY_BIRTHDAY, this.birthday).apply();
    }

    /**
     * How often the avatar has been changed (for the "set a photo" medal).
     */
    public synchronized int getAvatarChangeTimes() {
        return avatarChangeTimes;
    }

    public static void addChangeAvatarTimes() {
        Settings settings = getInstance();
        synchronized (settings) {
            settings.avatarChangeTimes++;
            settings.mPreferences.edit().putInt(KEY_AVATAR_CHANGE_TIMES, settings.avatarChangeTimes).apply();
        }
    }

    /**
     * Writes all values to the preferences file before returning.
     */
    public synchronized void refreshToCache() {
        mPreferences.edit()
                .putInt(KEY_RUN_TIMES, runTimes)
                .putString(KEY_VER_NAME, verName)
                .putBoolean(KEY_IS_SHOW_SETTING, isShowSetting)
                .putInt(KEY_LIMIT_TIME, limitTime)
                .putBoolean(KEY_DOWNLOAD_ONLY_NO_WIFI, displayDownloadOnlyWhenNoWifi)
                .putString(KEY_BIRTHDAY, birthday)
                .putInt(KEY_AVATAR_CHANGE_TIMES, avatarChangeTimes)
                .commit();
    }

    /**
     * A usage setting changed (the time limit); the screens restart their limit check.
     */
    public static class SettingsChangedEvent {
    }

    /**
     * The cache folders were emptied; the lists reload their data.
     */
    public static class ClearCacheEvent {
    }

    /**
     * The "downloads only without Wi-Fi" choice changed; the lists reload online or offline.
     */
    public static class DisplayDownloadOnlyWhenNoWifiEvent {
    }
}
