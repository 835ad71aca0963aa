// Small replacement of the extended Volley fork the app was built on: the disk cache type of a queue.
package com.android.volley.cache;

import com.android.volley.Cache;

import java.io.File;

/**
 * A disk cache rooted at a directory. Nothing the app runs reads responses back from a cache
 * (see {@link com.android.volley.RequestQueue}), so no file is ever written under the directory.
 */
public class DiskLruBasedCache implements Cache {

    public DiskLruBasedCache(File rootDirectory) {
    }
}
