package ru.jalralia.app;

public final class R {

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070066;
        public static int ic_launcher_test_foreground = 0x7f070067;
        public static int launch_background = 0x7f070068;
        public static int splash_logo = 0x7f070077;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_adaptive_back = 0x7f0d0001;
        public static int ic_launcher_adaptive_fore = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int ic_launcher_test = 0x7f0d0004;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int network_security_config = 0x7f110004;

        private xml() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a4;
        public static int NormalTheme = 0x7f0f00a5;

        private style() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050039;
        public static int ic_launcher_test_background = 0x7f05003a;
        public static int semiurg_reader_bg = 0x7f050059;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e0021;

        private string() {
        }
    }

    private R() {
    }
}
