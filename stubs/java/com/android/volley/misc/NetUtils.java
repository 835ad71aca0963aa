// Small replacement of the extended Volley fork the app was built on: network helpers.
package com.android.volley.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class NetUtils {

    /** "packageName/versionCode", as a User-Agent for the app's own requests. */
    public static String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
