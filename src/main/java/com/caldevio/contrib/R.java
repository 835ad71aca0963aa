package com.caldevio.contrib;

public final class R {

    public static final class anim {
        public static final int alpha_in = 0x7f040000;
        public static final int alpha_out = 0x7f040001;
        public static final int grow_from_bottom = 0x7f040007;
        public static final int grow_from_bottom_to_top = 0x7f040008;
        public static final int grow_from_bottomleft_to_topright = 0x7f040009;
        public static final int grow_from_bottomright_to_topleft = 0x7f04000a;
        public static final int grow_from_top = 0x7f04000b;
        public static final int grow_from_top_to_bottom = 0x7f04000c;
        public static final int grow_from_topleft_to_bottomright = 0x7f04000d;
        public static final int grow_from_topright_to_bottomleft = 0x7f04000e;
        public static final int shrink_from_bottom = 0x7f04001c;
        public static final int shrink_from_bottom_to_top = 0x7f04001d;
        public static final int shrink_from_bottomleft_to_topright = 0x7f04001e;
        public static final int shrink_from_bottomright_to_topleft = 0x7f04001f;
        public static final int shrink_from_top = 0x7f040020;
        public static final int shrink_from_top_to_bottom = 0x7f040021;
        public static final int shrink_from_topleft_to_bottomright = 0x7f040022;
        public static final int shrink_from_topright_to_bottomleft = 0x7f040023;
    }

    public static final class bool {
        public static final int spb_default_mirror_mode = 0x7f080005;
        public static final int spb_default_progressiveStart_activated = 0x7f080006;
        public static final int spb_default_reversed = 0x7f080007;
    }

    public static final class color {
        public static final int spb_default_color = 0x7f090024;
    }

    public static final class dimen {
        public static final int actionbar_width = 0x7f0a0000;
        public static final int ptr_progress_bar_stroke_width = 0x7f0a005a;
        public static final int spb_default_stroke_separator_length = 0x7f0a0062;
        public static final int spb_default_stroke_width = 0x7f0a0063;
    }

    public static final class drawable {
        public static final int camera_button = 0x7f02006c;
        public static final int camera_button_default = 0x7f02006d;
        public static final int camera_button_pressed = 0x7f02006e;
        public static final int camera_crop_holo = 0x7f02006f;
    }

    public static final class id {
        public static final int discard = 0x7f0b00c8;
        public static final int image = 0x7f0b00c1;
        public static final int ptr_content = 0x7f0b0017;
        public static final int ptr_progress = 0x7f0b0018;
        public static final int ptr_text = 0x7f0b0019;
        public static final int save = 0x7f0b00c9;
    }

    public static final class integer {
        public static final int spb_default_interpolator = 0x7f0c0006;
        public static final int spb_default_sections_count = 0x7f0c0007;
    }

    public static final class layout {
        public static final int cropimage = 0x7f030032;
    }

    public static final class string {
        public static final int pull_to_refresh_pull_label = 0x7f0d003e;
        public static final int pull_to_refresh_refreshing_label = 0x7f0d003f;
        public static final int pull_to_refresh_release_label = 0x7f0d0040;
        public static final int saving_image = 0x7f0d0043;
        public static final int running_face_detection = 0x7f0d0042;
        public static final int multiface_crop_help = 0x7f0d0037;
        public static final int wallpaper = 0x7f0d0092;
        public static final int spb_default_speed = 0x7f0d0047;
        public static final int crop_discard_text = 0x7f0d0016;
        public static final int crop_save_text = 0x7f0d0017;
        public static final int fr_loading = 0x7f0d0027;
    }

    public static final class style {
        public static final int Animations = 0x7f0e0005;
        public static final int Animations_PopDownMenu = 0x7f0e0006;
        public static final int Animations_PopDownMenu_Center = 0x7f0e0007;
        public static final int Animations_PopDownMenu_Down = 0x7f0e0008;
        public static final int Animations_PopDownMenu_Left = 0x7f0e0009;
        public static final int Animations_PopDownMenu_Right = 0x7f0e000a;
        public static final int Animations_PopDownMenu_Top = 0x7f0e000b;
        public static final int Animations_PopUpMenu = 0x7f0e000c;
        public static final int Animations_PopUpMenu_Center = 0x7f0e000d;
        public static final int Animations_PopUpMenu_Left = 0x7f0e000e;
        public static final int Animations_PopUpMenu_Right = 0x7f0e000f;
    }
}
