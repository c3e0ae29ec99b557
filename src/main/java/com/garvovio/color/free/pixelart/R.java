package com.garvovio.color.free.pixelart;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int BgColor = 2131099648;
        public static int ic_background_color = 2131099797;
        public static int ic_launcher_background = 2131099798;
        public static int testBlack = 2131099924;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_screen = 2131231248;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886172;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886222;
        public static int email = 2131886265;
        public static int firebase_database_url = 2131886324;
        public static int gcm_defaultSenderId = 2131886332;
        public static int google_api_key = 2131886333;
        public static int google_app_id = 2131886334;
        public static int google_crash_reporting_api_key = 2131886335;
        public static int google_storage_bucket = 2131886336;
        public static int linkDeveloper = 2131886349;
        public static int linkGame = 2131886350;
        public static int project_id = 2131886418;
    }

    public static final class style {
        private style() {}

        public static int GdxTheme = 2131951859;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;
        public static int network_security_config = 2132082694;
        public static int provider_paths = 2132082695;
        public static int remote_config_defaults = 2132082696;
    }
}
