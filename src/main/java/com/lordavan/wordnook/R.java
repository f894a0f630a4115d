package com.lordavan.wordnook;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034142;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_WordNook = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
