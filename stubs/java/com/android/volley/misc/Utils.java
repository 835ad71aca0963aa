// Small replacement of the extended Volley fork the app was built on: platform version checks.
package com.android.volley.misc;

import android.os.Build;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
