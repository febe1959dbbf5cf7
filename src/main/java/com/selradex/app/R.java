package com.selradex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2130837506;
        public static int ic_launcher_background = 2130837509;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_logo = 2130968578;
        public static int ic_flower_mono = 2130968585;
        public static int ic_launcher_background = 2130968586;
        public static int ic_launcher_foreground = 2130968587;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}
        public static int default_blocked = 2131296256;
        public static int default_regex = 2131296257;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int vpn_channel = 2131361880;
    }

    public static final class style {
        private style() {}
        public static int Theme_SelraDex = 2131427338;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131558400;
    }
}
