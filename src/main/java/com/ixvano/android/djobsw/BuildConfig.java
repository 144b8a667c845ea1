package com.ixvano.android.djobsw;

/**
 * Build settings of the app (written by hand: this build has no Gradle to generate it).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    /** The manifest's versionCode. */
    public static final int VERSION_CODE = 1;
    /** Timeouts of the app's own connections (ms). */
    public static final int READ_TIMEOUT = 30 * 1000;
    public static final int CONNECT_TIMEOUT = 30 * 1000;
    /** The app's site. */
    public static final String CONNECTED_DOMAIN = "https://app.example";
    /** The push server's service id (APLBase takes 11 characters). */
    public static final String APLBASE_SERVICE_ID = "DJOBSW00001";
    /** The FCM sender id the push token is asked for. */
    public static final String FCM_SENDER_ID = "100000000001";
    /** The push server's Basic credentials. */
    public static final String PUSH_AUTH_USER = "djobsw";
    public static final String PUSH_AUTH_PASSWORD = "djobsw-push";
}
