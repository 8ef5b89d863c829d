package net.tw111.typevoice;

@SuppressWarnings("PMD")
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnAccessibility = 2131230808;
        public static int btnMic = 2131230809;
        public static int btnOverlay = 2131230810;
        public static int btnStart = 2131230811;
        public static int btnStop = 2131230812;
        public static int step1Status = 2131231108;
        public static int step2Status = 2131231109;
        public static int step3Status = 2131231110;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 2131689499;
        public static int app_name = 2131689501;
    }

    public static final class style {
        private style() {}

        public static int Theme_TypeVoice = 2131755636;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2131886080;
    }

    public static final class color {
        private color() {}

        public static int amber = 2131034139;
        public static int amber_soft = 2131034140;
        public static int bg_dark = 2131034147;
        public static int idle_gray = 2131034210;
        public static int proc_amber = 2131034875;
        public static int rec_red = 2131034876;
        public static int surface = 2131034883;
        public static int text_dim = 2131034890;
        public static int text_primary = 2131034891;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }
}
