// Small replacement of the extended Volley fork the app was built on: builds a started request queue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /** A queue over HttpURLConnection, already started. */
    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(null, new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
