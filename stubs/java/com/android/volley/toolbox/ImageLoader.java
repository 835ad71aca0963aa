// Small replacement of the extended Volley fork the app was built on: base of the image loaders, tied to a queue.
package com.android.volley.toolbox;

import com.android.volley.RequestQueue;

/**
 * Base of image loaders that fetch through a request queue. The app only names this type as a
 * parameter and builds a SimpleImageLoader it never loads images with, so no loading lives here.
 */
public class ImageLoader {
    protected final RequestQueue mRequestQueue;

    public ImageLoader(RequestQueue queue) {
        mRequestQueue = queue;
    }
}
