package cn.elteren.radar;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int launcher_background = 0x7f010003;
        public static int launcher_foreground = 0x7f010004;
        public static int home_map = 0x7f010000;
        public static int kept_avatar = 0x7f010002;
        public static int launcher_photo = 0x7f010005;
        public static int water_buffalo = 0x7f010006;
        public static int ic_vpn_status = 0x7f010001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {}
    }
}
