// Small replacement of the extended Volley fork the app was built on: the in-memory bitmap cache.
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * One process-wide memory cache of decoded bitmaps, sized to an eighth of the heap.
 */
public class BitmapImageCache {
    private static BitmapImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    private BitmapImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /** The shared cache; the fragment manager (the app passes null) is not needed to keep it. */
    public static synchronized BitmapImageCache getInstance(FragmentManager fragmentManager) {
        if (sInstance == null) {
            sInstance = new BitmapImageCache();
        }
        return sInstance;
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }
}
