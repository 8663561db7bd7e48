package cr.reycom.tvapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f050001;
        public static int gratotv = 0x7f050053;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_ReycomTV = 0x7f0d002a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
