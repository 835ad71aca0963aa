/*
 * Wraps the app's private SharedPreferences behind a lazily built singleton. Each accessor locks
 * the instance and loads the preferences on first use through checkPreferences. It then reads with
 * a caller default or writes with apply. recycle drops both the singleton and the loaded
 * preferences, so the next access reloads them.
 */
package com.caldevio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.caldevio.KaDaApplication;

 /**
  * Lazily created singleton over the "com.caldevio.kada" preferences file. Every read and write must
  * run on the main thread, or it throws.
  */
 public class PrefsManager {
    private static PrefsManager sInstance;
    private SharedPreferences preferences;
    /**
     * Synchronized on the class so that concurrent first calls create a single instance; after
     * recycle, the next call builds a new one.
     */
    public static synchronized PrefsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsManager();
        }
        return sInstance;
    }

    public void putBoolean(String key, boolean value){
        synchronized (PrefsManager.this) {
            checkPreferences();
            if(preferences != null) {
                // apply updates memory at once and writes to disk in the background, so no result
                // or error reaches the caller.
                preferences.edit().putBoolean(key, value).apply();
            }
        }
    }

    public void putString(String key, String value){
        synchronized (PrefsManager.this) {
            checkPreferences();
            if(preferences != null) {
                preferences.edit().putString(key, value).apply();
            }
        }
    }

    public void putInt(String key, int value){
        synchronized (PrefsManager.this) {
            checkPreferences();
            if(preferences != null) {
                preferences.edit().putInt(key, value).apply();
            }
        }
    }

    /**
     * A missing key returns 0; this getter has no overload that takes a caller default.
     */
    public long getLong(String key){
        synchronized (PrefsManager.this) {
            checkPreferences();
            long result = 0;
            if(preferences != null){
                result = preferences.getLong(key, 0);
            }
            return result;
        }
    }

    public int getInt(String key){
        return getInt(key , 0);
    }

    public int getInt(String key, int def){
        synchronized (PrefsManager.this) {
            checkPreferences();
            int result = def;
            if(preferences != null){
                result = preferences.getInt(key, def);
            }
            return result;
        }
    }

    /**
     * Delegates with an empty-string default; the monitor is reentrant, so the nested synchronized
     * call does not deadlock.
     */
    public String getString(String key){
        synchronized (PrefsManager.this){
            return getString(key, "");
        }
    }

    public String getString(String key, String def){
        synchronized (PrefsManager.this) {
            checkPreferences();
            String result = def;
            if(preferences != null){
                result = preferences.getString(key, def);
            }
            return result;
        }
    }

    public boolean getBoolean(String key){
        return getBoolean(key , false);
    }

    public boolean getBoolean(String key, boolean def){
        synchronized (PrefsManager.this) {
            checkPreferences();
            boolean result = def;
            if(preferences != null){
                result = preferences.getBoolean(key, def);
            }
            return result;
        }
    }

    /**
     * Preferences are loaded before the thread check, so a call off the main thread still
     * initializes them and then throws RuntimeException.
     */
    private void checkPreferences() {
        synchronized (PrefsManager.this) {
            if(preferences == null) {
                preferences = KaDaApplication.getInstance().getSharedPreferences("com.caldevio.kada", Context.MODE_PRIVATE);
            }
        }

        if(Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()){
            throw new RuntimeException("Please call this method in Main Thread");
        }
    }

    /**
     * Instances obtained before this call keep working, because their next call reloads
     * preferences through checkPreferences.
     */
    public void recycle(){
        synchronized (PrefsManager.this){
            sInstance = null;
            preferences = null;
        }
    }
}
