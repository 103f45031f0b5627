package com.sytalor.recordlive;

public final class R {
    public static final class drawable {
        private drawable() {}

        public static int icon = 2131165378;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 2131689637;
        public static int DCloudTranslucentTheme = 2131689640;
    }

    private R() {}
}
