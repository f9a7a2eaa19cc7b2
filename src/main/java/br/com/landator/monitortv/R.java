package br.com.landator.monitortv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int button_primary = 2131034153;
        public static int button_secondary = 2131034154;
        public static int button_tertiary = 2131034155;
        public static int hint_background = 2131034210;
        public static int input_background = 2131034211;
        public static int panel_background = 2131034868;
        public static int panel_stroke = 2131034869;
        public static int screen_background = 2131034880;
        public static int text_secondary = 2131034891;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_hint = 2131165305;
        public static int ic_monitor = 2131165332;
        public static int ic_pointer_cursor = 2131165337;
        public static int marca_landator = 2131165351;
        public static int tv_banner = 2131165416;

        private drawable() {
        }
    }

    public static final class id {
        public static int ivPointerCursor = 2131230921;
        public static int progressBar = 2131231040;
        public static int tvHint = 2131231158;
        public static int tvZoomOverlay = 2131231159;
        public static int webView = 2131231172;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_monitor = 2131427356;
        public static int activity_web_session = 2131427357;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int cancel_label = 2131623979;
        public static int login_subtitle = 2131623992;
        public static int login_title = 2131623993;
        public static int monitor_hint = 2131624032;
        public static int page_load_failed = 2131624095;
        public static int reconnecting_message = 2131624101;
        public static int zoom_adjust_mode_off = 2131624109;
        public static int zoom_adjust_mode_on = 2131624110;
        public static int zoom_value_template = 2131624111;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MonitorTv = 2131690100;
        public static int Widget_MonitorTv_Button = 2131690598;
        public static int Widget_MonitorTv_Button_Secondary = 2131690599;
        public static int Widget_MonitorTv_Button_Tertiary = 2131690600;
        public static int Widget_MonitorTv_InputLayout = 2131690601;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {
        }
    }
}
