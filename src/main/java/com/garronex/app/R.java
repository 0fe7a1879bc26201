package com.garronex.app;

public final class R {
    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030002;
        public static final int ic_launcher_foreground = 0x7f030001;
    }
    public static final class drawable {
        public static final int ic_launcher_bg = 0x7f020002;
        public static final int ic_paw = 0x7f020004;
        public static final int ic_home  = 0x7f020001;
        public static final int ic_plans = 0x7f020005;
        public static final int ic_nodes = 0x7f020003;
        public static final int ic_user = 0x7f020007;
        public static final int ic_chevron = 0x7f020000;
        public static final int ic_stat_logo = 0x7f020006;
    }
    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }
}
