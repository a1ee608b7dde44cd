package cn.elteren.radar;

public final class BuildConfig {

    public static final String RADAR_ACCOUNT_ORIGIN = "https://radar-app.example";

    public static final String RADAR_WEB_ORIGIN = "https://radar-app.example";

    public static final String APPLICATION_ID = "cn.elteren.radar";
    public static final int VERSION_CODE = 44;
    public static final String VERSION_NAME = "1.4.26-t3";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
