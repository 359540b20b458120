package com.quavimex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f07006d;

        private drawable() {}
    }

    public static final class id {
        public static int connectButton = 0x7f080047;
        public static int discoveredContainer = 0x7f080050;
        public static int fullscreenContainer = 0x7f080058;
        public static int rescanButton = 0x7f080077;
        public static int serverUrlInput = 0x7f080089;
        public static int setupOverlay = 0x7f08008a;
        public static int statusText = 0x7f080095;
        public static int webView = 0x7f0800b9;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_KinoTV = 0x7f0e010a;

        private style() {}
    }
}
