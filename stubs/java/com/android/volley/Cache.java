// Small replacement of the extended Volley fork the app was built on: the response cache type.
package com.android.volley;

/**
 * The cache handed to a {@link RequestQueue}. The app never reads responses back from a cache
 * (every request calls setShouldCache(false) or passes a null entry), so it has no operations.
 */
public interface Cache {

    /** A cached response; the app only ever passes null. */
    class Entry {
        public byte[] data;
    }
}
