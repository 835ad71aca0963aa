// Plain stand-in for the Umeng update vendor service: there is never a newer version, so nothing is shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Restores the default update settings (there are none here). */
    public static void setDefault() {
    }

    /** Checks for a newer version: there is none, so nothing happens. */
    public static void update(Context context) {
    }
}
