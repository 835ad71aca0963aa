// Small replacement of the extended Volley fork the app was built on: an image loader with its own queue and cache.
package com.android.volley.cache;

import android.content.res.Resources;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Owns a request queue and a bitmap cache. The app builds one (HonorService) and later releases
 * it, so only the release calls are here.
 */
public class SimpleImageLoader extends ImageLoader {
    private final BitmapImageCache mCache;

    public SimpleImageLoader(RequestQueue queue, BitmapImageCache imageCache, Resources resources) {
        super(queue);
        // The resources would only size placeholder bitmaps, which nothing here draws.
        mCache = imageCache;
    }

    /** Stops the queue's workers. */
    public void stopProcessingQueue() {
        mRequestQueue.stop();
    }

    /** Drops the cached bitmaps. */
    public void flushCache() {
        if (mCache != null) {
            mCache.clearCache();
        }
    }
}
