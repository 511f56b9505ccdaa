package com.syrafen.app;

public final class R {
    private R() {}

    public static final class array {
        public static int navbarDeactiveHostnames = 2130903040;
        public static int navbarLogoDeactivateHostnames = 2130903041;

        private array() {}
    }

    public static final class attr {
        public static int navBarTheme = 2130969380;

        private attr() {}
    }

    public static final class color {
        public static int navbar_background = 2131100276;
        public static int site_header_color = 2131100293;
        public static int splash_background = 2131100294;
        public static int splash_text_color = 2131100295;

        private color() {}
    }

    public static final class dimen {
        public static int navbarSize = 2131165869;

        private dimen() {}
    }

    public static final class drawable {
        public static int back_button = 2131230841;
        public static int splash_background = 2131230960;

        private drawable() {}
    }

    public static final class id {
        public static int appbar = 2131296338;
        public static int loadingLayout = 2131296504;
        public static int progressBar = 2131296609;

        public static int splash_view = 2131296676;
        public static int textView = 2131296719;
        public static int toolbar = 2131296734;
        public static int toolbar_logo = 2131296735;
        public static int webview = 2131296761;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int bookmaker = 2131623936;
        public static int bookmaker_background = 2131623937;
        public static int bookmaker_foreground = 2131623938;
        public static int bookmaker_monochrome = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int BookmakerDomain = 2131820544;
        public static int BookmakerId = 2131820545;
        public static int BrandName = 2131820546;
        public static int BrandedAppVersion = 2131820547;
        public static int CurrentFrontendVersion = 2131820548;
        public static int DefaultConfigUrl = 2131820549;
        public static int SyrafenAppVersion = 2131820550;
        public static int OneSignalAppId = 2131820551;
        public static int appName = 2131820580;
        public static int appServingDomain = 2131820581;

        public static int applicationMainUrl = 2131820583;
        public static int bookmakerMobileDomain = 2131820584;
        public static int loadingsplash = 2131820626;

        private string() {}
    }

    public static final class style {
        public static int Theme_Bookmaker = 2131886610;
        public static int navbarTheme = 2131887174;

        private style() {}
    }
}
