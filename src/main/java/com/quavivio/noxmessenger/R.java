package com.quavivio.noxmessenger;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int nox_client_icon = 2130968595;
        public static int nox_notification = 2130968596;
    }
    public static final class raw {
        private raw() {}

        public static int click = 2131230720;
        public static int nox_default = 2131230721;
        public static int pop = 2131230722;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131296259;
    }
    public static final class style {
        private style() {}

        public static int Theme_NoxMessenger = 2131361801;
    }
    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
    }
}
