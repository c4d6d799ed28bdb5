package com.bradefen.media3;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int baseline_close_black_36 = 2131165263;
        public static int ic_fast_forward_black_36dp = 2131165272;
        public static int ic_fast_rewind_black_36dp = 2131165273;
        public static int ic_pause_black_36dp = 2131165274;
        public static int ic_play_arrow_black_36dp = 2131165275;
        public static int ic_skip_next_black_36dp = 2131165276;
        public static int ic_skip_previous_black_36dp = 2131165277;
        public static int ic_stop_black_36dp = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int small_icon = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int ChannelDescription = 2131558400;
        public static int ChannelName = 2131558401;
    }
}
