package com.dratenex.pxn;

public final class R {
    public static final class drawable {
        public static final int ic_background = 2130771968;
        public static final int ic_browser = 2130771969;
        public static final int ic_close = 2130771970;
        public static final int ic_foreground = 2130771971;
        public static final int ic_fullscreen = 2130771972;
        public static final int ic_library = 2130771973;
        public static final int ic_privacy = 2130771974;
        public static final int ic_refresh = 2130771975;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class style {
        public static final int PxnBase = 2130903040;
        public static final int PxnTheme = 2130903041;
    }
}
