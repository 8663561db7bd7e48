package cr.reycom.tvapp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "cr.reycom.tvapp.beta";
    public static final String FLAVOR = "beta";
    public static final int VERSION_CODE = 76;
    public static final String VERSION_NAME = "0.7.27-beta";

    public static final boolean EXPERIMENTOS = true;
    public static final String UPDATE_MANIFEST = "beta.json";
    public static final String UPDATE_APK       = "beta.apk";
    public static final boolean HAS_VLC         = true;

    public static final boolean SW_FALLBACK = false;

    public static final boolean SHOW_THUMBS = true;
    // Base URL de los thumbs
    public static final String THUMBS_BASE = "https://media.example/thumbs/";
}
