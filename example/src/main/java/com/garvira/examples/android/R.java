package com.garvira.examples.android;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030016;
        public static int ic_launcher_foreground = 0x7f030017;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f05006f;
        public static int garvira_display = 0x7f050070;
        public static int garvira_live = 0x7f050071;
        public static int even_realities_g1 = 0x7f050014;
        public static int even_realities_g2 = 0x7f050015;
        public static int vuzix_z100 = 0x7f050080;
        public static int unknown_wearable = 0x7f05007f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_GarviraExample = 0x7f0d002d;
    }
}
