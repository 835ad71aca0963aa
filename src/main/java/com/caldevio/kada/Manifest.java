package com.caldevio.kada;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string that embeds the application id com.caldevio.kada.
         */
        public static final String kada="getui.permission.GetuiService.com.hhdd.kada";
    }
}
