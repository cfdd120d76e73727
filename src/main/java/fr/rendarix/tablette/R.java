package fr.rendarix.tablette;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 2131558400;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }
}
