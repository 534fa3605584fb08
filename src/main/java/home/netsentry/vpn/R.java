package home.netsentry.vpn;

public final class R {

    private R() {
    }

    public static final class id {
        public static int widget_icon = 0x7f010000;
        public static int widget_root = 0x7f010001;
        public static int widget_status = 0x7f010002;
        public static int widget_title = 0x7f010003;

        private id() {
        }
    }

    public static final class layout {
        public static int vpn_widget = 0x7f020000;

        private layout() {
        }
    }

    public static final class xml {
        public static int vpn_widget_info = 0x7f040000;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {
        }
    }
}
