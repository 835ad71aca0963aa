package com.android.volley;

public final class R {
    public static final class color {
        public static final int photo_crop_dim_color = 2131296286;
        public static final int photo_crop_highlight_color = 2131296287;
        public static final int solid_black = 2131296291;
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 2131361869;
        public static final int photo_crop_width = 2131361870;
        public static final int photo_preview_size = 2131361871;
    }

    public static final class string {
        public static final int auth_failed = 2131558416;
        public static final int generic_error = 2131558440;
        public static final int generic_server_down = 2131558441;
        public static final int generic_server_timeout = 2131558442;
        public static final int no_internet = 2131558457;
        public static final int no_network_connection = 2131558458;
        public static final int parsing_failed = 2131558459;
    }
}
